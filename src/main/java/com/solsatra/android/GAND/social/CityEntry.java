package com.solsatra.android.GAND.social;

import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.listener.IndexListener;
import com.solsatra.android.GAND.screen.TextLabel;
import com.solsatra.friends.Friend;
import com.solsatra.friends.GPlayManager;
import com.solsatra.friends.SocialBridge;
import com.solsatra.gllib.anim.Texture;

import javax.microedition.lcdui.PlatformImage;

/**
 * A friend whose city can be visited: who it is, the level (rank) and population (score) from
 * the friend's game profile, the city save once downloaded, and the loaded city. The fake entry
 * is the game's own sample city, visited offline.
 */
public final class CityEntry implements Comparable<CityEntry>, IndexListener {
    /** Whether today's save and sync extra drops were already found in friends' cities. */
    private static boolean saved;
    private static boolean synced;

    public SocialId identity;
    public boolean fake;
    /** Set while the friend's profile is missing from the last batch answer. */
    public boolean profileMissing;
    public boolean hasAvatar;
    public boolean loadFailed;
    /** A listed friend (FriendListView lists only these); the loader's entry while none downloads is not. */
    public boolean active = true;
    public int rank;
    public int score;
    /** The city save, Base64, from the friend's "playerCurrentCity" data. */
    public String citySave;
    public GameWorld city;
    private Texture picture;
    private boolean avatarTried;

    public static CityEntry createFake() {
        CityEntry entry = new CityEntry();
        entry.fake = true;
        return entry;
    }

    public static boolean isSaved() {
        return saved;
    }

    public static boolean isSynced() {
        return synced;
    }

    public static void markSave() {
        saved = true;
    }

    public static void markSync() {
        synced = true;
    }

    public static void saveState(RecordStore store) {
        store.put(31184, new Variant(saved));
        store.put(31185, new Variant(synced));
    }

    public static void loadState(RecordStore store) {
        saved = store.get(31184).getBoolean(false);
        synced = store.get(31185).getBoolean(false);
    }

    /**
     * Told when a TimerManager timer ends (a scratched gift registers its friend): once timer 4,
     * the day the extra drops were found in, is over, the save and sync drops can be found again.
     */
    @Override
    public final void setIndex(int timer) {
        if (timer == 4) {
            saved = false;
            synced = false;
            TimerManager.getInstance().removeListener(this);
        }
    }

    /** The friend's city was already visited for its gift within the last day. */
    public final boolean isGiftCollected() {
        return this.identity != null && OnlineManager.hasTimestamp(this.identity.userId);
    }

    /** The city can be shown: the fake city, or a friend's city already downloaded. */
    public final boolean isLocal() {
        return this.fake || this.citySave != null;
    }

    public final void applyTo(TextLabel label) {
        label.setText(this.identity.name);
    }

    /**
     * The friend's picture from the social network, loaded once; retry tries again after a
     * failure.
     */
    public final Texture loadAvatar(boolean retry) {
        if (this.picture == null && this.identity != null && (retry || !this.avatarTried)) {
            this.avatarTried = true;
            PlatformImage image = null;
            SocialBridge.setType(this.identity.provider);
            if (this.identity.provider == 6 && this.identity.userId.equals(GPlayManager.getPlayerId())) {
                image = SocialBridge.getAvatar();
            } else {
                for (int i = 0; i < SocialBridge.getCurrentCount(); i++) {
                    Friend friend = SocialBridge.getFriendAt(i);
                    if (friend != null && this.identity.userId.equals(friend.getId())) {
                        image = friend.loadPhoto();
                    }
                }
            }
            if (image != null) {
                this.picture = new Texture(image);
            }
        }
        this.hasAvatar = this.picture != null;
        return this.picture;
    }

    public final void clearAvatar() {
        this.picture = null;
        this.avatarTried = false;
        this.hasAvatar = false;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof CityEntry)) {
            return false;
        }
        CityEntry entry = (CityEntry) other;
        if (this.identity == null || entry.identity == null) {
            return this == entry;
        }
        return this.identity.getCredential().equals(entry.identity.getCredential());
    }

    @Override
    public final int hashCode() {
        return this.identity == null ? System.identityHashCode(this) : this.identity.getCredential().hashCode();
    }

    /** Higher levels first, then larger populations. */
    @Override
    public final int compareTo(CityEntry other) {
        if (this.rank != other.rank) {
            return other.rank - this.rank;
        }
        return other.score - this.score;
    }
}
