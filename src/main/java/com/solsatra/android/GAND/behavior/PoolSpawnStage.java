/*
 * Keeps a set of active effect items drawn at random from the city's targets, and refreshes it on
 * a timer or when every active item has been hit. Items go from pool to active through takeItem,
 * from active to staging when hit or flushed, and back to pool at the end of each flush, so items
 * just retired cannot be drawn in the same refill. Hits tune spawnInterval, which sets how long an
 * active set lasts before flushActive replaces it.
 */
package com.solsatra.android.GAND.behavior;

import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.actions.BaseSkill;
import com.solsatra.android.GAND.actions.EffectSequence;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

public final class PoolSpawnStage extends BaseBehavior
{
    private int elapsed;
    /**
     * Regular hits lower this by 60 while it exceeds 60, and special hits raise it by 60, never
     * above 1300. Example: 1300 → 1240 → 1180, then a special hit gives 1240.
     */
    private long spawnInterval = 1300L;
    /**
     * Items that can be drawn. staging holds retired items until a refill is done, and active
     * holds the items currently in play.
     */
    private ArrayList<EffectSequence> pool = new ArrayList<>();
    private ArrayList<EffectSequence> staging = new ArrayList<>();
    private ArrayList<EffectSequence> active = new ArrayList<>();
    /**
     * Upper bound on the items per refill: one is always added, and each of the other spawnCount -
     * 1 is added on a random draw.
     */
    private int spawnCount = 1;
    private boolean specialEnabled = false;
    /**
     * Type and value passed to Sprite for special items when specialEnabled is set.
     */
    public int specialType = 7;
    public int specialValue = 504;

    public PoolSpawnStage(GameStage sceneRef)
    {
        super(sceneRef);
    }

    public PoolSpawnStage(GameStage sceneRef, int numSpawns)
    {
        this(sceneRef);
        // Caps spawnCount at half the city's target count; for example, 9 targets with 6 requested
        // give 4.
        int cityFleet = CityManager.getInstance().currentCity.targets.size() / 2;
        this.spawnCount = numSpawns > cityFleet ? cityFleet : numSpawns;
    }

    public PoolSpawnStage(GameStage sceneRef, int cityFleet, boolean bypassCap)
    {
        // Requests 2 spawns, still capped, and enables special items; the int and boolean
        // arguments are not read.
        this(sceneRef, 2);
        this.specialEnabled = true;
    }

    /**
     * Lets an item end its animation; null is skipped.
     */
    private static void recycle(BaseSkill data)
    {
        if (data != null)
        {
            data.onAnimationEnd();
        }
    }

    /**
     * Order matters here. Active items are copied to staging and recycled, the new set is drawn
     * while they are still out of the pool, and only then are the staged items returned, with
     * nulls dropped.
     */
    private void flushActive()
    {
        int stageCount = this.active.size();
        for (int idx = 0; idx < stageCount; ++idx)
        {
            this.staging.add(this.active.get(idx));
        }

        stageCount = this.active.size();
        for (int idx = 0; idx < stageCount; ++idx)
        {
            PoolSpawnStage.recycle(this.active.get(idx));
        }
        this.active.clear();
        this.fillActive();

        stageCount = this.staging.size();
        for (int idx = 0; idx < stageCount; ++idx)
        {
            EffectSequence sequence = this.staging.get(idx);
            if (sequence != null)
            {
                this.pool.add(sequence);
            }
        }
        this.staging.clear();
    }

    private void fillActive()
    {
        // Restarting elapsed here makes every refill begin a fresh spawnInterval wait, whether
        // update or isTarget asked for it.
        this.elapsed = 0;
        this.active.add(this.takeItem());
        int extraCount = this.spawnCount - 1;
        for (int i = 0; i < extraCount; ++i)
        {
            if (MathUtil.randomIntInRange(0, 100) < 50)
            {
                this.active.add(this.takeItem());
            }
        }
    }

    private EffectSequence takeItem()
    {
        // Removes a random index, so the pool must not be empty; ArrayList.remove throws
        // IndexOutOfBoundsException for any index on an empty list.
        EffectSequence node = this.pool.remove(MathUtil.randomIntInRange(0, this.pool.size()));

        // Special items get the fixed sprite and regular false. Regular items use the owner's
        // bounds and regular true.
        if (this.specialEnabled && MathUtil.randomIntInRange(0, 100) < 50)
        {
            Sprite spd = new Sprite(this.specialType, this.specialValue, new Vec3());
            node.render(spd);
            node.regular = false;
        } else
        {
            Sprite spd = this.owner.createMarker();
            node.render(spd);
            node.regular = true;
        }
        node.setActive(true);
        return node;
    }

    @Override
    public final void update(int ticks)
    {
        if (!this.owner.paused)
        {
            this.elapsed += ticks;
            // Nothing is refreshed once the owner has ended, and elapsed just keeps growing.
            if (this.elapsed >= this.spawnInterval && !this.owner.isEnded())
            {
                this.flushActive();
            }
        }
    }

    @Override
    public final boolean isApplicable(BoardTile tile)
    {
        return false;
    }

    @Override
    public final boolean isTarget(com.solsatra.android.GAND.entity.GameEntity entity)
    {
        // Only active items change anything; any other entity goes straight to the refill check.
        // The method returns true in every case.
        if (this.active.contains(entity))
        {
            EffectSequence effect = (EffectSequence) entity;
            PoolSpawnStage.recycle(effect);
            // Hitting a regular item speeds spawning up, a special one slows it back down
            if (effect.regular)
            {
                // Repeated regular hits take 1300 down to 40 after 21 hits, and it stays there
                // because 40 is not above 60.
                if (this.spawnInterval > 60L)
                {
                    this.spawnInterval -= 60L;
                }
            } else
            {
                if (this.spawnInterval != 1300L)
                {
                    this.spawnInterval += 60L;
                }
            }
            // Staged items return to the pool at the next flush.
            this.active.remove(effect);
            this.staging.add(effect);
        }

        // When the last active item is hit, the set is refilled at once instead of waiting out
        // spawnInterval.
        if (this.active.isEmpty() && !this.owner.isEnded())
        {
            this.flushActive();
        }

        return true;
    }

    @Override
    public final boolean isPressed()
    {
        return false;
    }

    @Override
    public final boolean isReleased()
    {
        return false;
    }

    @Override
    public final boolean isHeld()
    {
        return false;
    }

    @Override
    public final void draw()
    {
    }

    @Override
    public final void onEnter()
    {
        // Every target of the current city must be an EffectSequence, and all of them enter the
        // pool before the first set is drawn. spawnCount was fixed from the target count at
        // construction, not here.
        ArrayList<com.solsatra.android.GAND.entity.GameEntity> list = CityManager.getInstance().currentCity.targets;
        int modifier = list.size();
        for (int i = 0; i < modifier; ++i)
        {
            EffectSequence sequence = (EffectSequence) list.get(i);
            this.pool.add(sequence);
        }
        this.fillActive();
    }

    @Override
    public final void onExit()
    {
    }
}
