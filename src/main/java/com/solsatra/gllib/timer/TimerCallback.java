/*
 * Receives a Timer's events: onTick at each period boundary crossed, and onExpired when the
 * remaining time reaches zero or below.
 */
package com.solsatra.gllib.timer;

public interface TimerCallback
{
    public void onExpired(Timer timer);
    public void onTick(Timer timer);
}
