/*
 * A popup for social account settings with a friend list, registered as a VisibilityListener while
 * open. getInstance lazily builds the FriendListView over scroll child 2, using screen 87 as its
 * card. onBack registers the listener, refreshes the list and lays out the buttons. resume
 * unregisters it and closes the popup, except that the first close request after a disconnect
 * through button 6 is swallowed via the static pendingReturn and returnCount. Each frame, update
 * keeps the buttons' selection inverse to network availability and checks the Google connection.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.listener.VisibilityListener;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.gllib.GLLib;

public final class ShopHud extends PopupScreen implements VisibilityListener {
    /**
     * Set only in getInstance, so instances must be obtained there before onBack or onHide, which
     * dereference it.
     */
    private FriendListView presenter;
    /**
     * Counts resume calls made while pendingReturn is set, and is reset when the popup actually
     * closes.
     */
    private static int returnCount;
    /**
     * Set by a disconnect from button 6, and cleared by button 7, a login prompt, or a real close.
     */
    private static boolean pendingReturn;
    /**
     * Once true, the device-specific sign-out in showDeviceWarning does not run again.
     */
    public static boolean htcWarningShown;

    public ShopHud(int id, short[][] data) {
        super(id, data);
        markLoading();
    }

    private void showDeviceWarning() {
        String osString = GLLib.getAppProperty("microedition.device");
        if (osString == null) {
            // A missing property is replaced with an empty string so that indexOf can be called.
            osString = "";
        }
        // While the plus-one button is visible, no button is placed. A sign-out may happen once
        // for one device model string.
        if (com.solsatra.friends.SocialBridge.isPlusOneVisible()) {
            if (!htcWarningShown && osString.indexOf("HTC One SV") >= 0) {
                htcWarningShown = true;
                OnlineManager.signOutSocial();
            }
            return;
        }
        TextItemSprite button = getTextItemSprite(10);
        // Otherwise the plus-one button is shown at text item 10's position.
        OnlineManager.showPlusOneButton(button.getX(), button.getY());
    }

    public static ShopHud getInstance() {
        ShopHud instance = (ShopHud) ScreenManager.getScreen(86);
        if (instance.presenter == null) {
            instance.presenter = new FriendListView(instance.getScrollChild(2), new LinearLayout(1), (TimedItemCard) ScreenManager.getScreen(87));
        }
        return instance;
    }

    private void updateLayout2() {
        getTextItemSprite(6).setTextIndex(OnlineManager.isFacebookConnected() ? 16548 : 16549);
        // When GAME-SHOP is "shop", Google button 4 and sprite 3 stay hidden. Otherwise they show
        // only while not Google-connected, and a connection runs showDeviceWarning.
        boolean isFacebookLogin = "shop".equals(GLLib.getAppProperty("GAME-SHOP"));
        getTextItemSprite(4).setActive(!isFacebookLogin);
        getAnimatedSprite(3).setActive(!isFacebookLogin);
        if (!isFacebookLogin) {
            boolean isGoogleConnected = OnlineManager.isGoogleConnected();
            getTextItemSprite(4).setTextIndex(16549);
            getTextItemSprite(4).setActive(!isGoogleConnected);
            getAnimatedSprite(3).setActive(!isGoogleConnected);
            if (isGoogleConnected) {
                showDeviceWarning();
            }
        }
        boolean loggedIn = Progression.isFacebookLoggedIn();
        getAnimatedSprite(8).setActive(!loggedIn);
        getTextLabel(9).setActive(!loggedIn);
        // The reward prompt appears only when not logged in; its header and amount come from table
        // ints 0 and 1.
        if (!loggedIn) {
            int rewardVal = OdsTables.getTableInt(1);
            int puId = TextManager.getHeaderId(OdsTables.getTableInt(0));
            MessageBuilder tmpBuilder = TextManager.getTextHolder(puId).appendNumber(rewardVal, 1);
            getTextLabel(9).setItemsAndText(puId, tmpBuilder.parts, tmpBuilder.build());
        }
    }

    @Override
    public final void resume() {
        // The listener is removed and the sound plays even when the close request is swallowed.
        OnlineManager.removeListener(this);
        SoundManager.playSound(75, GLLib.getScreenWidth() >> 1);
        // The first close request after a Facebook disconnect is ignored
        if (pendingReturn) {
            returnCount++;
        }
        // Trace: after a disconnect, count becomes 1 on the first call and the popup stays open.
        // The second call reaches 2, resets both fields and closes.
        if (!pendingReturn || returnCount != 1) {
            pendingReturn = false;
            returnCount = 0;
            super.resume();
        }
    }

    @Override
    public final void onHit(int id) {
        switch (id) {
            case 4:
                if (!GLLib.isNetworkAvailable()) {
                    ItemDialog.withItemId(16739).onBack();
                    return;
                } else {
                    // Online only; offline shows dialog 16739.
                    OnlineManager.disconnectGoogle();
                    return;
                }
            case 6:
                if (!GLLib.isNetworkAvailable()) {
                    ItemDialog.withItemId(16739).onBack();
                    return;
                }
                if (OnlineManager.isFacebookConnected()) {
                    // Arms the swallowed close before disconnecting, with the counter restarted at
                    // zero.
                    pendingReturn = true;
                    returnCount = 0;
                    OnlineManager.disconnectFacebook();
                    return;
                }
                pendingReturn = false;
                OnlineManager.promptFacebookLogin();
                return;
            case 7:
                // Clearing pendingReturn makes the close button always close on its first press.
                pendingReturn = false;
                resume();
                return;
            default:
                return;
        }
    }

    @Override
    public final void onBack() {
        // The listener is added before the base onBack; resume removes it again.
        OnlineManager.addListener(this);
        super.onBack();
        this.presenter.refreshSelf();
        OnlineManager.reloadFriends();
        this.presenter.showFriends(null);
        updateLayout2();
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
        TextItemSprite fbButton = getTextItemSprite(6);
        boolean online = GLLib.isNetworkAvailable();
        // Runs only when the state is out of sync. For example, when online and selected, all four
        // controls become deselected.
        if (online == fbButton.isSelected()) {
            boolean selector = online;
            fbButton.setSelected(!selector);
            getTextItemSprite(4).setSelected(!selector);
            getAnimatedSprite(5).setSelected(!selector);
            getAnimatedSprite(3).setSelected(!selector);
        }
        if (OnlineManager.isGoogleConnected()) {
            // While Google-connected, each frame either runs the plus-one logic when online or
            // signs out when offline.
            if (OnlineManager.isOnline()) {
                showDeviceWarning();
            } else {
                OnlineManager.signOutSocial();
            }
        }
        if (!GLLib.isNetworkAvailable()) {
            getAnimatedSprite(11).setActive(false);
        }
    }

    @Override
    public final void setRunningState(boolean state) {
        super.setRunningState(state);
        // Stopping outside the "shop" setting signs the social account out.
        if (!state && !"shop".equals(GLLib.getAppProperty("GAME-SHOP"))) {
            OnlineManager.signOutSocial();
        }
    }

    @Override
    public final void onShow() {
        getAnimatedSprite(11).setActive(true);
    }

    @Override
    public final void onHide() {
        // Hiding clears the list by showing no entry.
        this.presenter.showFriends(null);
        getAnimatedSprite(11).setActive(false);
    }

    @Override
    public final void onEnable() {
        updateLayout2();
    }
}
