package com.solsatra.gllib.anim;

/** Callback notified when an {@link AnimationPlayer} completes all its loops. */
public interface AnimationListener
{
    /**
     * Called when an animation finishes playing all loops.
     * @param player the AnimationPlayer that finished
     * @param modIndex the animation index that finished
     */
    void onAnimationEnd(AnimationPlayer player, int modIndex);
}
