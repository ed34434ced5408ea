package com.solsatra.gllib.anim;

/** Animation metadata: where its keyframe tracks start, how many there are, and its length in frames. */
public final class AnimClip
{
    public int firstTrack;     // offset into Sprite.tracks
    public int trackCount;     // number of keyframe tracks in this animation
    /**
     * Read by TimelinePlayer as the clip length in frames.
     */
    int duration;              // length in frames
}
