/*
 * Static registry that drives every registered Timer. Timers join through register when restarted
 * or cancelled. update advances each timer by dt and gathers finished ones into finished, then
 * removes them from timers after the loop so indices do not shift during it. setPaused(true) takes
 * effect at once, while setPaused(false) sets resumeRequested; the manager flag is cleared at the
 * end of the next update.
 */
package com.solsatra.gllib.timer;

import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

public final class TimerManager
{
    private static final ArrayList<Timer> timers  = new ArrayList();
    private static ArrayList<Timer>       finished;
    private static boolean                paused;
    private static boolean                resumeRequested;
    
    /**
     * The Timer constructor registers the new timer through restart.
     */
    public static Timer createTimer(int _duration, int _period, boolean repeat, TimerCallback _cb)
    {
        // repeat is not used
        return new Timer(_duration, _period, _cb);
    }
    
    public static void register(Timer tm)
    {
        if (finished == null)
        {
            finished = new ArrayList();
        }
        // A timer restarted from a callback during update is taken off the pending finished list,
        // so it stays registered. The indexOf check on timers prevents duplicates.
        int removeIndex = finished.indexOf(tm);
        if (removeIndex != -1)
        {
            finished.remove(removeIndex);
        }
        if (timers.indexOf(tm) == -1)
        {
            timers.add(tm);
        }
    }
    
    /**
     * Drops every registered timer, each marked finished so a reference still held elsewhere
     * fires nothing. A timer restarted later registers itself again.
     */
    public static void reset()
    {
        synchronized(timers)
        {
            for (int i = 0, len = timers.size(); i < len; ++i)
            {
                timers.get(i).reset();
            }
            timers.clear();
            if (finished != null)
            {
                finished.clear();
            }
        }
    }

    public static void setPaused(boolean p)
    {
        synchronized(timers)
        {
            if (p)
            {
                GLLib.log("Pause timers", "TimerManager", 3);
                paused = true;
            }
            else
            {
                resumeRequested = true;
            }
        }
        
        // Each timer's own pause flag changes at once, while on resume the manager flag waits for
        // update.
        for (int i = 0, len = timers.size(); i < len; ++i)
        {
            Timer tm = timers.get(i);
            if (tm != null)
            {
                tm.setManagerPaused(p);
            }
        }
    }

    public static void update(int dt)
    {
        // The size is read before looping, so timers that callbacks register during this update
        // are first advanced on the next one.
        int s = timers.size();
        
        synchronized(timers)
        {
            for (int i = 0; i < s; ++i)
            {
                Timer tm = timers.get(i);
                // While the manager flag is set, enabled timers are neither advanced nor ticked,
                // but timers whose enabled flag is false still advance.
                if (paused && tm.isEnabled())
                {
                    // Skip enabled timers when paused (manager pause)
                }
                else
                {
                    tm.advance(dt);
                }
                // A timer that is skipped but already finished is still gathered for removal.
                if (tm.isFinished())
                {
                    finished.add(tm);
                }
            }
            
            if (finished != null)
            {
                for (int i = 0; i < finished.size(); ++i)
                {
                    Timer tm = finished.get(i);
                    timers.remove(tm);
                }
                finished.clear();
            }
            
            // The update that handles a resume still skips enabled timers; they advance again from
            // the following update.
            if (resumeRequested)
            {
                paused          = false;
                resumeRequested = false;
            }
        }
    }
}
