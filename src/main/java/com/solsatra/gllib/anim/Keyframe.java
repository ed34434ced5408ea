package com.solsatra.gllib.anim;

/** Keyframe data: time, offset, scale, angle and alpha. */
public final class Keyframe
{
    public int type;
    public int keyIndex;
    /**
     * Frame at which this key becomes active; TimelinePlayer compares it with the clip frame.
     */
    public int time;
    public int offsetX;
    public int offsetY;
    public float scaleX;
    public float scaleY;
    public int angle;
    public int alpha;
}
