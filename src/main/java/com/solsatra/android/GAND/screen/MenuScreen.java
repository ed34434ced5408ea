/*
 * Routes menu hits to other screens: most cases call onBack on the target screen's instance and
 * then play sound 32. Case 5 checks the network first and either opens the customer care URL or
 * shows an item dialog with text 16739. Case 6 calls OptionsScreen2.resume and plays no sound
 * here, because that method plays sound 75 itself.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.gllib.GLLib;

public final class MenuScreen extends SoundControlPanel {
    public MenuScreen(int i, short[][] sArr) {
        super(i, sArr);
        setFrozen();
    }

    public static MenuScreen getInstance() {
        return (MenuScreen) ScreenManager.getScreen(119);
    }

    @Override
    public void onHit(int i) {
        switch (i) {
            // A hit index of -1 is ignored, and so is any index above 7.
            case -1:
                return;
            case 0:
                SettingsScene.getInstance().onBack();
                SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
                return;
            case 1:
                ProfileScreen.getProfileScreen().onBack();
                SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
                return;
            case 2:
                UpgradeMenu.getInstance().onBack();
                SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
                return;
            case 3:
                StoreScreen.getInstance().onBack();
                SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
                return;
            case 4:
                SettingsScreen2.getInstance().onBack();
                SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
                return;
            case 5:
                // The click sound plays before the network check, so both outcomes get it; when
                // offline, the dialog takes the place of the URL.
                SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
                if (GeomUtil.isNetworkConnected()) {
                    OnlineManager.openCustomerCareUrl();
                    return;
                } else {
                    ItemDialog.withItemId(16739).onBack();
                    return;
                }
            case 6:
                OptionsScreen2.getInstance().resume();
                return;
            case 7:
                ShopScreen2.getInstance().onBack();
                SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
                return;
            default:
                return;
        }
    }
}
