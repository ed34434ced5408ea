package com.solsatra.android.GAND.social;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.GetDataCallback;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.render.FrameSprite;
import com.solsatra.android.GAND.screen.UpgradeMenu2;
import com.solsatra.android.GAND.screen.VisitFriendHud;
import com.solsatra.gllib.endpoint.seshat.GetDataRequest;

/**
 * Takes the player to a friend's city: downloads the city the friend last uploaded, shows the
 * waiting cursor meanwhile, and opens the city once it has arrived or failed.
 */
public final class CityLoader {
    /** The entry being downloaded (CityManager draws the cursor while it is active), else an inactive one. */
    public CityEntry currentCity = idle();
    /** The timer cursor of timed buildings, drawn while a city downloads (made once its sprites are loaded). */
    public Drawable loadingIcon;
    public boolean paused;

    private static CityEntry idle() {
        CityEntry entry = new CityEntry();
        entry.active = false;
        return entry;
    }

    public final void visit(CityEntry entry) {
        if (entry.isLocal()) {
            open(entry);
            return;
        }
        this.currentCity = entry;
        this.loadingIcon = new FrameSprite(7, 183);
        entry.loadFailed = false;
        GetDataRequest request = new GetDataRequest("playerCurrentCity");
        request.userId = entry.identity.getCredential();
        OnlineManager.getSocialStorage().getStorageService().request(request, "friend_city", new GetDataCallback(OnlineManager.getInstance(), entry));
    }

    public final void update(int deltaTime) {
        if (this.paused || !this.currentCity.active) {
            return;
        }
        if (this.currentCity.citySave != null || this.currentCity.loadFailed) {
            CityEntry entry = this.currentCity;
            this.currentCity = idle();
            open(entry);
        }
    }

    /**
     * Shows the friend's city, and the visit HUD for that friend once the view has switched; the top
     * bar's elements stay off until the way home enables them (VisitFriendHud.returnToGame).
     */
    private static void open(CityEntry entry) {
        if (CityManager.getInstance().visitFriendCity(entry, true)) {
            VisitFriendHud.getInstance().setTarget(entry);
            UpgradeMenu2.getInstance().setAllEnabled(false);
        }
    }
}
