/*
 * The HUD shown while visiting a friend's city: a header with the friend's avatar, score, rank and
 * name, a friend list, social login buttons and a home button. setTarget stores the visited entry
 * and calls onBack to fill the HUD and register it as a listener; resume unregisters it, closes
 * the HUD and clears the avatar. A consumed touch-down locks the camera, and the lock is released
 * on pointer release in update or in play. The home button either returns home through
 * returnToGame or, with the overlay enabled, starts a drag and makes this HUD the ScreenManager
 * controller.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.listener.VisibilityListener;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.social.CityEntry;
import com.solsatra.android.GAND.scene.GameViewState;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.GLLib;

public final class VisitFriendHud extends GroupNode implements VisibilityListener {
    /**
     * Built lazily in getInstance over scroll child 15, using screen 89 as its card.
     */
    private FriendListView presenter;
    /**
     * Set when the base handler consumes a touch-down. Every place that clears it also unlocks the
     * camera.
     */
    private boolean pressed;
    /**
     * Must be set through setTarget before onBack, resume, onHide or returnToGame, which all
     * dereference it.
     */
    private CityEntry target;
    /**
     * Mirrors isGoogleConnected, but is refreshed only when GAME-SHOP is not "shop"; otherwise it
     * keeps its last value.
     */
    private boolean shopMode;
    /**
     * Mirrors isFacebookConnected as of the last updateButtons.
     */
    private boolean friendMode;

    public VisitFriendHud(int id, short[][] data) {
        super(id, data);
        this.pressed = false;
    }

    public static VisitFriendHud getInstance() {
        VisitFriendHud instance = (VisitFriendHud) ScreenManager.getScreen(88);
        if (instance.presenter == null) {
            instance.presenter = new FriendListView(instance.getScrollChild(15), new LinearLayout(0), (ItemCard) ScreenManager.getScreen(89));
        }
        return instance;
    }

    private void updateButtons() {
        TextItemSprite fbButton;
        TextLabel fbLabel;
        this.friendMode = OnlineManager.isFacebookConnected();
        boolean isFacebookLogin = "shop".equals(GLLib.getAppProperty("GAME-SHOP"));
        if (!isFacebookLogin) {
            this.shopMode = OnlineManager.isGoogleConnected();
        }
        // Button 7 and label 9 are hidden when Google-connected or in the shop setting.
        if (this.shopMode || isFacebookLogin) {
            getTextItemSprite(7).setActive(false);
            getTextLabel(9).setActive(false);
        }
        if (this.friendMode) {
            fbButton = getTextItemSprite(6);
            fbButton.setActive(false);
            fbLabel = getTextLabel(8);
            fbLabel.setActive(false);
            // If button 7 is still visible, it and its label move to the hidden Facebook button's
            // x to fill the gap.
            if (!isFacebookLogin && !this.shopMode) {
                getTextItemSprite(7).setOffsetX(fbButton.getX());
                getTextLabel(9).setOffsetX(fbLabel.getX());
            }
            getAnimatedSprite(13).setActive(false);
            getTextLabel(14).setActive(false);
        } else if (Progression.isFacebookLoggedIn()) {
            getAnimatedSprite(13).setActive(false);
            getTextLabel(14).setActive(false);
        } else {
            int rewardValue = OdsTables.getTableInt(1);
            int titleId = TextManager.getHeaderId(OdsTables.getTableInt(0));
            MessageBuilder tmpBuilder = TextManager.getTextHolder(titleId).appendNumber(rewardValue, 1);
            getTextLabel(14).setItemsAndText(titleId, tmpBuilder.parts, tmpBuilder.build());
            getAnimatedSprite(13).setActive(true);
            getTextLabel(14).setActive(true);
        }
        // View 16's index text is used when friendMode holds along with shopMode or the shop
        // setting. View 17's is used when exactly one holds, and nothing changes when none do.
        if (this.friendMode && (this.shopMode || isFacebookLogin)) {
            this.presenter.setIndexText(getSizedView(16).data[6]);
        } else if (this.friendMode || this.shopMode || isFacebookLogin) {
            this.presenter.setIndexText(getSizedView(17).data[6]);
        }
    }

    @Override
    public final void play(boolean frameref) {
        super.play(frameref);
        // Releases the camera lock if a press was still pending when play runs.
        if (this.pressed) {
            this.pressed = false;
            CityManager.getInstance();
            CameraController.setLocked(false);
        }
    }

    @Override
    public final void resume() {
        OnlineManager.removeListener(this);
        super.resume();
        // The avatar is cleared after the base close.
        this.target.clearAvatar();
    }

    public final void setTarget(CityEntry friend) {
        this.target = friend;
        // onBack does the refill, so the target must be assigned first.
        onBack();
    }

    @Override
    public final void onHit(int id) {
        switch (id) {
            case 2:
                GLLib.logDebug("KaraDebug:VisitFriendHud:***********************BtnHome");
                // With the overlay enabled, the current screen (cast to GameViewState) starts a
                // drag, this HUD becomes the controller and page 0 is selected; the return home is
                // not run here.
                if (RenderLayers.isOverlayEnabled()) {
                    ((GameViewState) CityManager.getInstance().currentCity.currentScreen).startDragAt(true);
                    ScreenManager.getInstance().controller = this;
                    selectPage(0, 2);
                    return;
                }
                returnToGame();
                return;
            case 6:
                if (!GLLib.isNetworkAvailable()) {
                    ItemDialog.withItemId(16739).onBack();
                    return;
                }
                OnlineManager.promptFacebookLogin();
                // After the login prompt, button 7 drops its alternate image unless Google is
                // connected.
                if (!this.shopMode) {
                    getTextItemSprite(7).setUseAltImage(false);
                    return;
                }
                return;
            case 7:
                if (!GLLib.isNetworkAvailable()) {
                    ItemDialog.withItemId(16739).onBack();
                    return;
                }
                OnlineManager.disconnectGoogle();
                // After disconnecting, button 6 drops its alternate image unless Facebook is
                // connected.
                if (!this.friendMode) {
                    getTextItemSprite(6).setUseAltImage(false);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final boolean onTouchDown(float x, float y) {
        boolean ret = super.onTouchDown(x, y);
        // The camera is locked only when the base handler consumed the touch.
        if (ret) {
            this.pressed = true;
            CityManager.getInstance();
            CameraController.setLocked(true);
        }
        return ret;
    }

    @Override
    public final void onBack() {
        super.onBack();
        getChildAsScaledImageSprite(3).texture = this.target.loadAvatar(false);
        MessageBuilder tmpBuilder = TextManager.getTextHolder(16800).appendNumber(this.target.score, 1);
        getTextLabel(4).setItemsAndText(16800, tmpBuilder.parts, tmpBuilder.build());
        tmpBuilder = TextManager.getTextHolder(16800).appendNumber(this.target.rank, 1);
        getTextLabel(12).setItemsAndText(16800, tmpBuilder.parts, tmpBuilder.build());
        this.target.applyTo(getTextLabel(10));
        if (!this.target.fake) {
            // refreshSelf runs only for real entries, while the list is always refilled around the
            // target.
            this.presenter.refreshSelf();
        }
        this.presenter.showFriends(this.target);
        updateButtons();
        // The listener is registered last; resume removes it.
        OnlineManager.addListener(this);
    }

    @Override
    public final void onFocusLost() {
        super.onFocusLost();
        if (this.presenter != null) {
            this.presenter.listContainer.onFocusLost();
        }
    }

    @Override
    public final void update(int deltaMs, int totalMs, int flags) {
        super.update(deltaMs, totalMs, flags);
        if (this.pressed && InputManager.isReleased()) {
            this.pressed = false;
            CityManager.getInstance();
            CameraController.setLocked(false);
        }
        // Both social buttons are marked selected whenever the network is unavailable, rewritten
        // every frame.
        boolean noUserLoggedIn = !GLLib.isNetworkAvailable();
        getTextItemSprite(6).setSelected(noUserLoggedIn);
        getTextItemSprite(7).setSelected(noUserLoggedIn);
    }

    @Override
    public final void update() {
        // Re-dispatches onHit with the id from getPointerId(0) before the base update.
        onHit(getPointerId(0));
        super.update();
    }

    @Override
    public final void onShow() {
        getAnimatedSprite(18).setActive(true);
    }

    @Override
    public final void onHide() {
        this.presenter.showFriends(this.target);
        getAnimatedSprite(18).setActive(false);
    }

    @Override
    public final void onEnable() {
        updateButtons();
        // Both social buttons start with their alternate images, which onHit may later turn off.
        getTextItemSprite(7).setUseAltImage(true);
        getTextItemSprite(6).setUseAltImage(true);
    }

    public final void returnToGame() {
        // Return order: avatar cleared, HUD closed, MainMenu reopened, UpgradeMenu2 fully enabled,
        // home city restored, sound played, and finally the reward lock set by the visit sequences
        // released.
        this.target.clearAvatar();
        getInstance().resume();
        MainMenu.getInstance().onBack();
        UpgradeMenu2.getInstance().setAllEnabled(true);
        CityManager.getInstance().returnToHomeCity();
        SoundManager.playSound(13, GLLib.getScreenWidth() >> 1);
        QuestManager.setRewardLocked(false);
    }
}
