package com.solsatra.android.GAND.minigame;

import com.solsatra.android.GAND.render.FrameSprite;
import com.solsatra.gllib.math.MathUtil;

public final class TimedEffect
{
	public long remainingDuration;
	public float lifetime;
	public FrameSprite shape;

	/**
	 * Starts at the origin with rotation 0 and lifetime 1.
	 */
	public TimedEffect(final float x, final float y, final float rotation, final float lifetime)
	{
		this.shape = new FrameSprite(8, MathUtil.randomIntInRange(0, 5));
		this.reset(0.0f, 0.0f, 0.0f, 1.0f);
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
