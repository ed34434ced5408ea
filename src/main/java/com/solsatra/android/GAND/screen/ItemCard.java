/*
 * A card in a friend list that shows one CityEntry and starts a visit to that entry's city when it
 * is tapped. onEvent fills the card with the entry's name, provider badge, score and avatar.
 * onTouchDown arms a press when the last touch falls inside the card. Each frame, update
 * recomputes the card's top edge and cancels the press on release or drag-out. onTouchUp then
 * performs the visit, either at once or, with the overlay enabled, by making this card the
 * ScreenManager controller. The no-argument update runs the same visit sequence directly.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.social.CityEntry;
import com.solsatra.android.GAND.scene.GameViewState;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.GLLib;

public final class ItemCard extends ControlScreen {
    /**
     * Top edge of the card in screen coordinates. It is rebuilt every frame in update, so a
     * touch-down is hit-tested against the previous frame's vertical position.
     */
    private float dragY;
    /**
     * True from an accepted touch-down inside the card until a tap, a release or a drag-out. While
     * it is set, highlight sprite 0 is active.
     */
    private boolean pressed;
    /**
     * Left edge used for hit testing. It is written only in onTouchDown, just before isTouchInside
     * reads it.
     */
    private float dragX;
    /**
     * Entry shown by the card. It must be set by onEvent before onTouchUp or update run, because
     * both dereference it.
     */
    private CityEntry target;

    public ItemCard(int id, short[][] data) {
        super(id, data);
    }

    private ItemCard(ItemCard src, boolean flags) {
        super(src, flags);
    }

    // Checks the last touch position against the card's on-screen bounds
    private boolean isTouchInside() {
        int lastX = InputManager.getLastX();
        int lastY = InputManager.getLastY();
        // All four edges are inclusive. For example, with dragX 100 and width 50, any lastX from
        // 100 to 150 passes the horizontal test.
        return this.dragX <= lastX && this.dragY <= lastY && this.dragX + getWidth() >= lastX && this.dragY + getHeight() >= lastY;
    }

    @Override
    public final Widget setHighlighted(boolean flags) {
        // Returns a new card built by the private copy constructor, so this instance is not
        // modified.
        return new ItemCard(this, flags);
    }

    @Override
    public final void onEvent(CityEntry friend) {
        this.target = friend;
        TextLabel label = getTextLabel(1);
        // Provider 1 keeps badge animation 516, and any other provider switches it to 515.
        int animId = 516;

        // Placeholder entries get a fixed text and no provider badge, and sprite 5 is left as it
        // was.
        if (this.target.fake) {
            label.setIndexText(6150);
        } else {
            AnimatedSprite sprite = getAnimatedSprite(5);
            sprite.setActive(true);
            if (this.target.identity.provider != 1) {
                animId = 515;
            }
            sprite.setAnimId(animId);
            this.target.applyTo(label);
        }

        int messid = 16681;
        // Score line: the text template, one separator character, then the target's score.
        MessageBuilder messageBuilder = TextManager.getTextHolder(messid).appendChar('\u2810').appendNumber(this.target.score, 1);
        getTextLabel(2).setItemsAndText(messid, messageBuilder.parts, messageBuilder.build());

        getChildAsScaledImageSprite(4).texture = this.target.loadAvatar(false);
    }

    @Override
    public final boolean onTouchDown(float touchX, float touchY) {
        boolean retval;

        CameraController cityView = CityManager.getInstance().cityView;
        if (!cityView.transitionOut && !cityView.transitionIn) {
            if (!this.pressed) {
                SizedView sprite = getSizedView(3);
                // dragX must be assigned before isTouchInside, which reads it.
                this.dragX = getX() + sprite.getX() + touchX;
                if (isTouchInside()) {
                    getAnimatedSprite(0).setActive(true);
                    this.pressed = true;
                    retval = true;
                } else {
                    retval = false;
                }
            } else {
                // A second touch-down while already pressed is still consumed.
                retval = true;
            }
        } else {
            retval = false;
        }
        return retval;
    }

    @Override
    public final boolean onTouchUp(float touchX, float touchY) {
        CameraController cityView = CityManager.getInstance().cityView;
        if (cityView.transitionOut || cityView.transitionIn) {
            return false;
        }
        // Releases that are not a tap, or that follow no accepted press, go to the base handler.
        if (!this.pressed || !InputManager.isTapped()) {
            return super.onTouchUp(touchX, touchY);
        }

        // The press is cleared first, so the highlight goes away whichever branch runs next.
        this.pressed = false;
        getAnimatedSprite(0).setActive(false);
        // Placeholder entries can be visited offline. Real entries need the network, otherwise the
        // no-network dialog for item 16739 opens.
        if (this.target.fake || GLLib.isNetworkAvailable()) {

            // The current screen is cast to GameViewState and starts a drag. This card becomes the
            // controller, and no visit starts here.
            if (RenderLayers.isOverlayEnabled()) {
                ((GameViewState) CityManager.getInstance().currentCity.currentScreen).startDragAt(true);
                ScreenManager screenManager = ScreenManager.getInstance();
                screenManager.controller = this;
            } else {
                // Immediate visit: rewards are locked, the HUD and UpgradeMenu2 are closed, the
                // current city is unloaded, and then friendManager visits the target.
                QuestManager.setRewardLocked(true);
                VisitFriendHud.getInstance().resume();
                UpgradeMenu2.getInstance().resume();
                CityManager.getInstance().currentCity.unload();
                CityManager.getInstance().friendManager.visit(this.target);
            }
        } else {
            ItemDialog.withItemId(16739).onBack();
        }
        return true;
    }

    @Override
    public final void update(int deltaMs, int totalMs, int flags) {

        super.update(deltaMs, totalMs, flags);
        if (this.pressed) {
            // Cancels the press without visiting once the pointer is released or leaves the
            // bounds, so a later onTouchUp defers to the base handler.
            if (InputManager.isReleased() || !isTouchInside()) {
                this.pressed = false;
                getAnimatedSprite(0).setActive(false);
            }
        } else {
            if (!this.target.fake) {
                // For real entries, the selection is the inverse of network availability. For
                // example, when online with active true, setSelected(false) is called.
                boolean selected = this.active;
                if (selected == GLLib.isNetworkAvailable()) {
                    setSelected(!selected);
                }
            }
        }
        SizedView slot = getSizedView(3);
        float parentY = VisitFriendHud.getInstance().getSizedView(16).getY();
        // Includes the HUD's view 16 y, so the hit box follows where that view currently sits.
        this.dragY = getY() + slot.getY() + parentY;
    }

    @Override
    public final void update() {
        // Same sequence as the immediate branch of onTouchUp, followed by the base update.
        QuestManager.setRewardLocked(true);
        VisitFriendHud.getInstance().resume();
        UpgradeMenu2.getInstance().resume();
        CityManager.getInstance().currentCity.unload();
        CityManager.getInstance().friendManager.visit(this.target);
        super.update();
    }

}
