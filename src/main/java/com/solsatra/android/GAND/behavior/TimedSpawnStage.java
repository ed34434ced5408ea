/*
 * Releases queued skills into the current city one at a time, the first after 4000 and then every
 * 500. Once the queue is empty it switches the host to its default state.
 */
package com.solsatra.android.GAND.behavior;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.actions.BaseSkill;

public final class TimedSpawnStage extends DefaultTask
{
    private int elapsed;
    private long interval;

    public TimedSpawnStage(GameStage gameScene)
    {
        super(gameScene);
    }

    @Override
    public final void update(int ticks)
    {
        super.update(ticks);
        GameStage gm = getHost();

        if (!gm.paused)
        {
            this.elapsed += ticks;

            // For example, three queued skills are released at 4000, 4500 and 5000, and the check
            // at 5500 finds the queue empty.
            if (this.elapsed >= this.interval)
            {
                if (gm.getQueueSize() > 0)
                {
                    BaseSkill nextEffect = (BaseSkill) gm.pollQueue();
                    // The skill queues its own targets before it is added to the city.
                    nextEffect.queueOwnTargets();
                    CityManager.getInstance().currentCity.addEntity(nextEffect);
                    this.interval = 500L;
                    this.elapsed = 0;
                } else
                {
                    // elapsed is not reset here, so every check that finds the queue empty
                    // requests the default state.
                    gm.setState(gm.createDefaultState());
                }
            }
        }
    }

    @Override
    public final void onEnter()
    {
        // Both values are reset on every entry, so re-entering restarts the 4000 wait.
        super.onEnter();
        this.elapsed = 0;
        this.interval = 4000L;
    }
}
