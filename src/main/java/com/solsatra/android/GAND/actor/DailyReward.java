/*
 * Tracks a once-a-day claim on the home city's secondary building, keeping the next claim time and
 * the claim count in static fields saved under tags 10049 and 10050. readTagData registers the
 * instance as its scene's secondary building, which the static methods reach through the home
 * city. sendClaimRequest shows a card on the building once resource 1 meets the unlock threshold,
 * and isHeld opens the news menu when the building is held with enough of that resource. The first
 * attachTo fills a shared list of tiles beside the building.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.sns.GameConfig;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.board.ItemGroup;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.CityNewsMenu;
import com.solsatra.android.GAND.screen.EmitterConfig;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

public final class DailyReward extends BattleScene {

    /**
     * Static, so every instance shares one claim time and one count.
     */
    private static long claimTime;
    private static int claimCount;
    /**
     * Blocks repeat requests until isHeld, with enough resource, clears it.
     */
    private static boolean claimPending;

    /**
     * Filled once by the first attachTo and never cleared here.
     */
    public static final ArrayList<BoardTile> pathTiles = new ArrayList<>();

    public DailyReward() {
        int[] slots = {0, 1, 2, 3, 4, 5, 6, 7};
        // The first construction with a valid clock sets the claim time to now, so a claim opens
        // as soon as the clock moves past it.
        if (claimTime == 0 && TimerManager.hasValidClock()) {
            claimTime = TimerManager.getAdjustedTime();
        }
    }

    @Override
    public final void readTagData(RecordStore store, boolean formatChanged) {
        super.readTagData(store, formatChanged);
        // Missing tags read as a count of 0 and a time of 0; these keys must match saveToTags.
        claimCount = store.get(10049).getInt(0);
        claimTime = store.get(10050).getLong(0L);
        this.scene.secondaryBuilding = this;
    }

    @Override
    public final RecordStore saveToTags() {
        RecordStore record = super.saveToTags();
        record.put(10049, new Variant(claimCount));
        record.put(10050, new Variant(claimTime));
        return record;
    }

    public static int getClaimCount() {
        return claimCount;
    }

    public static boolean isClaimAvailable() {
        // The comparison is strict, so a claim time equal to now is not yet available; the result
        // is false without a valid clock.
        return TimerManager.hasValidClock() && claimTime < TimerManager.getAdjustedTime();
    }

    public static void claimReward() {
        // The next claim is one day after now, not one day after the old claim time.
        claimTime = TimerManager.addDays(TimerManager.getAdjustedTime(), 1);
        claimCount++;
        CityManager.getInstance().homeCity.secondaryBuilding.refreshState();
    }

    public static void sendClaimRequest() {
        // Does nothing while a request is pending or while resource 1 is below the threshold for
        // index 4.
        if (claimPending || Resources2.getResourceAmount(1) < GameConfig.getInstance().getStadiumPopulationToUnlock(4)) {
            return;
        }
        claimPending = true;
        DailyReward reward = CityManager.getInstance().homeCity.secondaryBuilding;
        ItemGroup items = reward.overlayStyle;
        items.clear();
        Sprite card = new Sprite(7, 755);
        card.translate(reward.getX(), reward.getY(), reward.getZ());
        items.addItem(card, false, false);
    }

    @Override
    public final boolean isHeld() {
        // Reports resource 1 to quests on every hold, before the base class decides.
        QuestManager.getInstance().triggerEvent(219, 1, Resources2.getResourceAmount(1));
        if (!super.isHeld()) {
            // Tutorial mode swallows the hold; every path returns true.
            if (QuestManager.getTutorialMode()) {
                return true;
            }
            int cost = GameConfig.getInstance().getStadiumPopulationToUnlock(entityId);
            if (Resources2.getResourceAmount(1) >= cost) {
                ScreenManager.getInstance().queueLaunch(CityNewsMenu.getInstance());
                claimPending = false;
                overlayStyle.clear();
            } else {
                SoundManager.playSound(94, GLLib.getScreenWidth() >> 1);
                ScreenManager.getInstance().addEffect(new EmitterConfig(TextManager.getText(16769), getCenterX(), getY(), true, FontManager.getPrimaryFontSprite()));
            }
        }
        return true;
    }

    @Override
    public final void attachTo(GameWorld city) {
        super.attachTo(city);
        if (pathTiles.isEmpty()) {
            TileMap map = city.tileMap;
            GameWorld.snapToTile(getX(), getY());
            BoardTile current = map.getTile(GameWorld.tileX, GameWorld.tileY);
            // Walks maxSteps tiles along direction 0 from the building's tile and keeps the
            // direction-1 neighbour of each step except the first and last, so maxSteps 5 adds 3
            // tiles.
            int maxSteps = computeMask(2);
            for (int k = 0; k < maxSteps; k++) {
                BoardTile side = map.getNeighbour(current, 1);
                if (k != 0 && k != maxSteps - 1) {
                    pathTiles.add(side);
                }
                current = map.getNeighbour(current, 0);
            }
        }
    }

    @Override
    public final int getSaveType() {
        return 7;
    }

    @Override
    public final void layoutHud() {
    }

    public final void onPause(boolean paused) {
        // no-op
    }
}
