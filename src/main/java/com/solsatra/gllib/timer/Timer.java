/*
 * Countdown timer driven by TimerManager.update, which calls advance with each time step. The
 * constructor and restart set remaining to duration, compute the tick counter and register with
 * the manager. advance lowers remaining, calls onExpired when it reaches zero or below, and
 * otherwise calls onTick for each period boundary crossed. Pauses made by the manager are tracked
 * apart from manual ones, so a manager resume lifts only the pauses the manager set.
 */
package com.solsatra.gllib.timer;

public class Timer
{
    private TimerCallback callback;
    private boolean enabled          = true;
    private boolean pausedByManager;
    private boolean paused;
    
    protected int duration;   
    protected int remaining;
    protected int period; // <= 0 : no ticks    
    protected int tickCount;
    
    public Timer(int _duration, int _period, TimerCallback _cb)
    {
        duration = _duration;
        callback = _cb;
        period = _period;
        restart();
    }
    
    public final void reset()
    {
        // A remaining of -1 makes isFinished true, so advance does nothing until restart.
        remaining = -1;
        tickCount = Integer.MIN_VALUE;
    }
    
    public void restart()
    {
        remaining = duration;
        // With duration 1000 and period 300, tickCount = 1000/300 - 1 = 2. Ticks fire when
        // remaining falls below 600 and below 300; at tickCount 0 the test 0 > remaining fails
        // while time remains.
        tickCount = period > 0 ? (remaining / period) - 1 : 0; 
        paused = false;
        TimerManager.register(this);
    }
    
    public final boolean isEnabled()
    {
        return enabled;
    }   

    public final boolean isFinished()
    {
        return remaining <= 0;
    }
    
    public final boolean isPaused()
    {
        return paused;
    }
    
    public final int getRemainingTime()
    {
        return getRemaining();
    }

    public final int getRemaining()
    {
        return remaining;
    }
    
    public final void advance(int dt)
    {
        if (!isFinished() && !paused)
        {
            remaining -= dt;

            // The call that expires the timer fires no ticks. Later calls see isFinished, so
            // onExpired fires once per run.
            if (remaining <= 0 && callback != null)
            {
                callback.onExpired(this);
            }
            else if (period > 0 && callback != null)
            {
                // A large dt can cross several boundaries, firing onTick once for each.
                while (tickCount * period > remaining)
                {
                    callback.onTick(this);
                    --tickCount;
                }
            }
        }
    }
    
    public final void setManagerPaused(boolean pause)
    {
        if (pause)
        {
            // A manager pause skips timers that are disabled or already paused by hand, so a later
            // manager resume leaves those alone.
            if (enabled && !paused)
            {
                pausedByManager = true;
                paused = true;
            }
        }
        else if (pausedByManager) // only resume timers that the manager paused
        {
            pausedByManager = false;
            paused = false;
        }
    }
    
    public final void unpause()
    {
        paused = false;
    }
    
    public final void pause()
    {
        paused = true;
    }
    
    public final void setDuration(int _duration)
    {
        duration = _duration;
    }
    
    public final void cancel()
    {
        // Registering takes the timer off the manager's finished list, so it is not dropped at the
        // end of an update. remaining and tickCount are left as they were.
        TimerManager.register(this);
        paused = false;
    }
}
