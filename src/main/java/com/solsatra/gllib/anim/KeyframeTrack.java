package com.solsatra.gllib.anim;

/** References a range of keyframes in Sprite.entries. */
public final class KeyframeTrack
{
    public int firstKey;   // index into Sprite.entries
    /**
     * With a count of 1, TimelinePlayer uses the first key at every frame.
     */
    public int keyCount;   // number of keyframes for this track
    public int markerCount;
    public int firstMarker;
}
