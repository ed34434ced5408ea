package com.solsatra.android.GAND.social;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.GetDataCallback;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.render.FrameSprite;
import com.solsatra.gllib.c.c.seshat.GetDataRequest;

/**
 * Takes the player to a friend's city: downloads the city the friend last uploaded, shows the
 * waiting cursor meanwhile, and opens the city once it has arrived or failed.
 */
public final class CityLoader {
    public CityEntry currentCity = new CityEntry();
    /** The timer cursor of timed buildings, drawn while a city downloads (made once its sprites are loaded). */
    public Drawable loadingIcon;
    public boolean paused;

    public final void visit(CityEntry entry) {
        this.currentCity = entry;
        if (entry.isLocal()) {
            CityManager.getInstance().visitFriendCity(entry, true);
            return;
        }
        this.loadingIcon = new FrameSprite(7, 183);
        entry.active = true;
        entry.loadFailed = false;
        GetDataRequest request = new GetDataRequest("playerCurrentCity");
        request.userId = entry.identity.getCredential();
        OnlineManager.getSocialStorage().getPurchaseService().request(request, "friend_city", new GetDataCallback(OnlineManager.getInstance(), entry));
    }

    public final void update(int deltaTime) {
        if (this.paused || !this.currentCity.active) {
            return;
        }
        if (this.currentCity.token != null || this.currentCity.loadFailed) {
            this.currentCity.active = false;
            CityManager.getInstance().visitFriendCity(this.currentCity, true);
        }
    }
}
