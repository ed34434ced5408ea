/*
 * Plain data holder: a flags word plus a start and an end time.
 */
package com.solsatra.gllib.anim;

public final class Marker
{
    public int lerpFlags;
    public int startTime;
    public int endTime;
}
