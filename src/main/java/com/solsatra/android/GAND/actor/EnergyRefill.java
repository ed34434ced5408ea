/*
 * Adds a daily refill to the BoosterGem base through addStage and stores the next refill time
 * under tag 10051. Each select grants the refill once the adjusted clock passes lastRefillTime,
 * then claimRefill schedules the next one a day later. While the static refillDone flag is set,
 * select only reschedules.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.gllib.math.MathUtil;

public final class EnergyRefill extends BoosterGem {
    /**
     * Static and shared; set when a time of -1 is loaded or when claimRefill runs without a valid
     * clock, so the next select reschedules without granting.
     */
    private static boolean refillDone;
    private long lastRefillTime;

    public EnergyRefill() {
        super(4);
        this.lastRefillTime = -1;
    }

    @Override
    public final void select(int delta) {
        super.select(delta);
        if (refillDone) {
            claimRefill();
            return;
        }
        if (TimerManager.hasValidClock() && lastRefillTime < TimerManager.getAdjustedTime()) {
            SaveManager.markDirty(13);
            // Adding 0.999 lifts fractional results to the next integer. For example, 3 (log2 of
            // 8) times a table value of 2 times 32^0.2 = 2 gives exactly 12, while 12.5 becomes
            // 13.
            int refill = (int) (MathUtil.log2(Progression.getLevel())
                    * OdsTables.getTableFloat(18)
                    * Math.pow(Resources2.getResourceAmount(1), 0.20000000298023224) + 0.9990000128746033);
            addStage(refill);
            claimRefill();
        }
    }

    @Override
    public final void loadFromTags(RecordStore store) {
        lastRefillTime = store.get(10051).getLong(0L);
        // -1 is the constructor's unset value; a missing tag reads as 0, which grants the refill
        // on the next select.
        if (lastRefillTime == -1) {
            refillDone = true;
        }
        super.loadFromTags(store);
    }

    @Override
    public final RecordStore saveToTags() {
        RecordStore record = super.saveToTags();
        record.put(10051, new Variant(lastRefillTime));
        return record;
    }

    public final void claimRefill() {
        // Without a valid clock the flag stays set, so each select retries until the clock becomes
        // valid.
        refillDone = true;
        if (TimerManager.hasValidClock()) {
            SaveManager.markDirty(13);
            lastRefillTime = TimerManager.addDays(TimerManager.getAdjustedTime(), 1);
            refillDone = false;
        }
    }
}
