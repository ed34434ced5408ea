package com.solsatra.android.GAND.minigame;

import com.solsatra.android.GAND.render.FrameSprite;
import com.solsatra.gllib.math.MathUtil;

public final class TimedEffect
{
	public long remainingDuration;
	public float lifetime;
	public FrameSprite shape;

	/**
	 * Starts at the given position, rotation and lifetime.
	 */
	public TimedEffect(final float x, final float y, final float rotation, final float lifetime)
	{
		this.shape = new FrameSprite(8, MathUtil.randomIntInRange(0, 5));
		this.reset(x, y, rotation, lifetime);
	}

	/**
	 * Each reuse picks a new random frame and resets remainingDuration to 2000.
	 */
	public final void reset(final float x, final float y, final float rotation, final float lifetime)
	{
		this.shape.frame = MathUtil.randomIntInRange(0, 5);
		this.shape.setPosition(x, y);
		this.shape.rotation = rotation;
		this.shape.flipped = true;
		this.lifetime = lifetime;
		this.remainingDuration = 2000L;
	}
}
