/*
 * Settings panel for social account connections. On every update, suspend and enable,
 * updateButtons reads OnlineManager's Facebook, Google and online state. It then shows one of two
 * duplicate sets of rows, chosen by whether the shop is Google Play. onHit starts or ends
 * connections after checking network availability. The panel registers with OnlineManager in
 * onBack and unregisters in resume.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.listener.VisibilityListener;
import com.solsatra.android.GAND.social.SocialId;
import com.solsatra.gllib.GLLib;

public final class UpgradeMenu extends SoundControlPanel implements VisibilityListener {
    /**
     * Panel whose position and whose data[6] and data[7] sizes bound the area that
     * isPointerOutside tests.
     */
    private SizedView panel = getSizedView(1);
    /**
     * Google connection state. It is refreshed only on a Google Play shop and otherwise keeps its
     * last value.
     */
    private boolean hasReward = false;
    /**
     * Facebook connection state, refreshed by every call to updateButtons.
     */
    private boolean hasPending = false;
    /**
     * Online state from OnlineManager. Buttons and icons are marked selected only while it is
     * false.
     */
    private boolean isLocked = false;

    public UpgradeMenu(int id, short[][] data)
    {
      super(id, data);
      setEffects(-1, 75);
      markLocked();
      setFrozen();
    }

    @Override
    public final void onSuspend() {
      lockInput();
      updateButtons();
      super.onSuspend();
    }

    private void updateButtons()
    {
      // All eight buttons switch to their alternate image, and onHit switches the pressed one
      // back.
      getTextItemSprite(2).setUseAltImage(true);
      getTextItemSprite(4).setUseAltImage(true);
      getTextItemSprite(20).setUseAltImage(true);
      getTextItemSprite(8).setUseAltImage(true);
      getTextItemSprite(9).setUseAltImage(true);
      getTextItemSprite(24).setUseAltImage(true);
      getTextItemSprite(13).setUseAltImage(true);
      getTextItemSprite(16).setUseAltImage(true);

      boolean isGoogleShop = GeomUtil.isGooglePlayShop();

      hasPending = OnlineManager.isFacebookConnected();
      if (isGoogleShop) {
        hasReward = OnlineManager.isGoogleConnected();
      }
      isLocked = OnlineManager.isOnline();

      getAnimatedSprite(6).setSelected(!isLocked);
      getAnimatedSprite(21).setSelected(!isLocked);

      getAnimatedSprite(7).setSelected(!isLocked);

      // The Google name label, the icon and the connected or unconnected rows appear only on a
      // Google Play shop. The icon's animation depends on whether Google is connected.
      getTextLabel(15).setActive((isGoogleShop) && (hasReward));
      if (isGoogleShop) {
        String userName = "";
        if (hasReward) {
          SocialId socialId = OnlineManager.getGoogleUser();
          if (socialId != null) userName = socialId.name;
        }
        GeomUtil.fitLabelText(userName, getTextLabel(15));
        getAnimatedSprite(7).setAnimId(hasReward ? 111 : 624);
      } else {
        getTextLabel(15).setActive(false);
        getAnimatedSprite(7).setActive(false);
      }

      getTextItemSprite(16).setActive((isGoogleShop) && (hasReward));
      getTextLabel(17).setActive((isGoogleShop) && (hasReward));

      getTextItemSprite(9).setActive((isGoogleShop) && (!hasReward));
      getTextLabel(11).setActive((isGoogleShop) && (!hasReward));

      // The same rows exist twice; pick the set that matches the shop layout.
      TextItemSprite connectButton = getTextItemSprite(isGoogleShop ? 8 : 20);
      AnimatedSprite facebookIcon = getAnimatedSprite(isGoogleShop ? 6 : 21);
      TextLabel facebookNameLabel = getTextLabel(isGoogleShop ? 12 : 22);
      TextLabel facebookHintLabel = getTextLabel(isGoogleShop ? 10 : 23);

      TextItemSprite logoutButton = getTextItemSprite(isGoogleShop ? 13 : 24);
      TextLabel logoutLabel = getTextLabel(isGoogleShop ? 14 : 25);

      AnimatedSprite progressIcon = getAnimatedSprite(isGoogleShop ? 18 : 26);
      TextLabel progressLabel = getTextLabel(isGoogleShop ? 19 : 27);

      // The copy not chosen above is hidden. On a Google Play shop, rows 20 to 27 are hidden and
      // rows 6 to 19 are used.
      getTextItemSprite(isGoogleShop ? 20 : 8).setActive(false);
      getAnimatedSprite(isGoogleShop ? 21 : 6).setActive(false);
      getTextLabel(isGoogleShop ? 22 : 12).setActive(false);
      getTextLabel(isGoogleShop ? 23 : 10).setActive(false);

      getTextItemSprite(isGoogleShop ? 24 : 13).setActive(false);
      getTextLabel(isGoogleShop ? 25 : 14).setActive(false);

      getAnimatedSprite(isGoogleShop ? 26 : 18).setActive(false);
      getTextLabel(isGoogleShop ? 27 : 19).setActive(false);

      facebookIcon.setActive(true);
      // When connected to Facebook, the name, logout button and logout label show. When not
      // connected, the connect button and hint show.
      if (hasPending) {
        SocialId socialId = OnlineManager.getFacebookUser();
        GeomUtil.fitLabelText(socialId != null ? socialId.name : "", facebookNameLabel);
      }

      facebookNameLabel.setActive(hasPending);
      logoutButton.setActive(hasPending);
      logoutLabel.setActive(hasPending);

      connectButton.setActive(!hasPending);
      facebookHintLabel.setActive(!hasPending);

      getTextItemSprite(9).setSelected(!isLocked);
      connectButton.setSelected(!isLocked);

      // When Progression reports no Facebook login, a progress row shows a header chosen from
      // table value 0 with table value 1 inserted.
      boolean loggedIn = Progression.isFacebookLoggedIn();
      progressIcon.setActive(!loggedIn);
      progressLabel.setActive(!loggedIn);
      if (!loggedIn) {
        int tableValue = OdsTables.getTableInt(1);
        int headerId = TextManager.getHeaderId(OdsTables.getTableInt(0));
        MessageBuilder textHolder = TextManager.getTextHolder(headerId).appendNumber(tableValue, 1);
        progressLabel.setItemsAndText(headerId, textHolder.parts, textHolder.build());
      }
    }

    @Override
    public final void resume()
    {
      super.resume();
      OnlineManager.removeListener(this);
    }

    @Override
    public final void update(int delta, int t1, int t2)
    {
      super.update(delta, t1, t2);
      updateButtons();
    }

    @Override
    public final void onHit(int hitId) {
      switch (hitId) {
      case -1:
        break;
      case 8:
      case 20:
        // Connection buttons need the network. Without it, a dialog for item 16739 is shown, and
        // the return skips restoring the button image.
        if (GLLib.isNetworkAvailable()) {
          OnlineManager.disconnectFacebook();
        }
        else {
          ItemDialog.withItemId(16739).onBack();
          return;
        }
        break;
      case 9:
        if (GLLib.isNetworkAvailable()) {
          OnlineManager.disconnectGoogle();
        }
        else {
          ItemDialog.withItemId(16739).onBack();
          return;
        }
        break;
      case 16:
        OnlineManager.onGoogleDisconnected();
        break;
      case 13:
      case 24:
        OnlineManager.onFacebookLoggedOut();
        break;
      // Buttons 2 and 4 both call resume, which unregisters the listener. Button 2 also plays
      // OptionsScreen2.
      case 2:
        resume();
        OptionsScreen2.getInstance().play(true);
        break;
      case 4:
        resume();
        break;
      default:
        break;
      }
      // Negative ids such as -1 have no button image to restore.
      if (hitId >= 0) getTextItemSprite(hitId).setUseAltImage(false);
    }

    @Override
    public final void onBack() {
      super.onBack();
      OnlineManager.addListener(this);
    }

    @Override
    public final void onShow() {
    }

    @Override
    public final void onHide() {
    }

    @Override
    public final void onEnable() {
      updateButtons();
    }

    /**
     * True when the last tap falls outside the panel rectangle. A panel at (100,50) with
     * data[6]=300 and data[7]=200 spans x 100 to 400 and y 50 to 250.
     */
    @Override
    public final boolean isPointerOutside() {
    	return !GeomUtil.isInRect(InputManager.getPrevTapX(), InputManager.getPrevTapY(), panel.getX(), panel.getY(), panel.getX() + panel.data[6], panel.getY() + panel.data[7]);
    }

    public static UpgradeMenu getInstance() {
      return (UpgradeMenu)ScreenManager.getScreen(90);
    }
}
