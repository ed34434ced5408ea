/*
 * A target level whose tiles use a cell size of 103 and whose default behavior is a PoolSpawnStage
 * built with this stage and the value 2.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.behavior.BaseBehavior;
import com.solsatra.android.GAND.behavior.PoolSpawnStage;

public final class BonusStage extends TargetLevel {
    public BonusStage(int id) {
        super(id);
        this.cellSize = 103;
    }

    @Override
    public final BaseBehavior createDefaultState() {
        return new PoolSpawnStage(this, 2);
    }
}
