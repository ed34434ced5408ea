/*
 * A row card in the ShopHud friend list showing one entry's name, provider badge, rank, score and
 * avatar. After a gift is collected it also shows a countdown. onEvent fills the card, and update
 * re-runs refreshExpiry every frame so the countdown advances. refreshExpiry reads a timestamp
 * keyed by the entry's credential. Once a day has passed, it clears that timestamp through
 * setTimestamp and hides the label. Button 3 closes the surrounding menus and visits the entry.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.LayerManager;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.social.CityEntry;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.gllib.GLLib;

public final class TimedItemCard extends ControlScreen {
    /**
     * Set by onEvent. refreshExpiry tolerates null, but update and onHit dereference it.
     */
    private CityEntry target;

    public TimedItemCard(int id, short[][] data) {
        super(id, data);
    }

    private TimedItemCard(TimedItemCard src, boolean flags) {
        super(src, flags);
    }

    // Shows the time left until one day has passed since the stored timestamp
    private void refreshExpiry() {
        boolean expired;
        // With no target or gift taken, the countdown label is hidden and nothing else is done.
        if (this.target == null || !this.target.isGiftCollected()) {
            expired = true;
        } else {
            expired = false;
        }
        if (expired) {
            // Hides the label only if it is currently visible.
            if (getTextLabel(5).isVisible()) {
                getTextLabel(5).setActive(false);
                return;
            }
            return;
        }
        String pk = this.target.identity.getCredential();
        long ts = OnlineManager.getTimestamp(pk);
        long endTime2 = ts + 86400000;
        TimerManager.getInstance();
        // Example: with ts 1,000,000 the end is 87,400,000; at an adjusted time of 87,000,000,
        // delta is 400,000 and gets formatted.
        long delta = endTime2 - TimerManager.getAdjustedTime();
        // A delta of zero counts as expired, so the timestamp is reset with false and the label
        // hidden.
        if (delta <= 0) {
            OnlineManager.setTimestamp(pk, false);
            getTextLabel(5).setActive(false);
            return;
        }
        TextLabel label = getTextLabel(5);
        // Activated only when hidden, then the text is rewritten every call.
        if (!label.isVisible()) {
            label.setActive(true);
        }
        MessageBuilder tmpBuilder = TextManager.getTextHolder(16622).appendString(TextManager.formatDuration(delta));
        label.setItemsAndText(16622, tmpBuilder.parts, tmpBuilder.build());
    }

    @Override
    public final Widget setHighlighted(boolean flags) {
        // Returns a new copy through the private constructor.
        return new TimedItemCard(this, flags);
    }

    @Override
    public final void onEvent(CityEntry friend) {
        this.target = friend;
        TextLabel label = getTextLabel(0);
        int animId = 516;

        // Same badge rule as the other card: provider 1 keeps 516, other providers use 515, and
        // placeholders get fixed text.
        if (this.target.fake) {
            label.setIndexText(6150);
        } else {
            AnimatedSprite sprite = getAnimatedSprite(9);
            sprite.setActive(true);
            if (this.target.identity.provider != 1) {
                animId = 515;
            }
            sprite.setAnimId(animId);
            this.target.applyTo(label);
        }
        MessageBuilder tmpBuilder = TextManager.getTextHolder(16800).appendNumber(this.target.rank, 1);
        getTextLabel(8).setItemsAndText(16800, tmpBuilder.parts, tmpBuilder.build());
        // Label 5 follows whether the gift was collected. refreshExpiry may then hide it if the day
        // is over.
        getTextLabel(5).setActive(friend.isGiftCollected());
        refreshExpiry();
        tmpBuilder = TextManager.getTextHolder(16621).appendNumber(this.target.score, 1);
        getTextLabel(1).setItemsAndText(16621, tmpBuilder.parts, tmpBuilder.build());
        getChildAsScaledImageSprite(4).texture = this.target.loadAvatar(false);
    }

    @Override
    public final void onHit(int id) {
        switch (id) {
            case 3:
                // Placeholder entries can be visited offline; real entries need the network.
                if (!this.target.fake && !GLLib.isNetworkAvailable()) {
                    ItemDialog.withItemId(16739).onBack();
                    return;
                }
                // Visit order: rewards locked, ShopHud and MainMenu closed, layer 5 hidden,
                // HintOverlay closed, AccidentManager reset, city unloaded, visit started, sound
                // played.
                QuestManager.setRewardLocked(true);
                ShopHud.getInstance().resume();
                MainMenu.getInstance().resume();
                LayerManager.getInstance().hideLayer(5, false);
                HintOverlay.getInstance().resume();
                AccidentManager.getInstance().resetAndPause(12, true);
                CityManager.getInstance().currentCity.unload();
                CityManager.getInstance().friendManager.visit(this.target);
                SoundManager.playSound(13, GLLib.getScreenWidth() >> 1);
                return;
            default:
                return;
        }

    }

    @Override
    public final void update(int delta, int parentX, int parentY) {
        super.update(delta, parentX, parentY);
        // Only real entries tie button 3's selection to the network, inverted; placeholder cards
        // keep their state.
        if (!this.target.fake) {
            TextItemSprite fbButton = getTextItemSprite(3);
            boolean isFacebookLogin = GLLib.isNetworkAvailable();
            if (isFacebookLogin == fbButton.isSelected()) {
                fbButton.setSelected(!isFacebookLogin);
            }
        }
        refreshExpiry();
    }

}
