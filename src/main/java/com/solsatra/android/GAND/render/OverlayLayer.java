/*
 * Draws the particle overlay as a lazily created singleton. Its draw walks the static
 * ParticlePool.particles array and calls each live particle's observer.onUpdate, so the real
 * drawing is done by the observers. Dead slots are skipped.
 */
package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.gllib.particle.Particle;
import com.solsatra.gllib.particle.ParticlePool;

/**
 * Particle overlay layer that renders all active particles.
 */
public final class OverlayLayer extends ParticlePool implements Drawable
{
	private static OverlayLayer instance = null;
	
	private static synchronized void createInstance()
	{
		instance = new OverlayLayer();
	}
	
	public static OverlayLayer getInstance()
	{
		if (instance == null)
		{
			createInstance();
		}
		return instance;
	}
	
	@Override
	public final void draw()
	{
		for (int i = 0; i < ParticlePool.particles.length; i++)
		{
			// Only slots whose isAlive() returns true reach their observer.
			if (ParticlePool.particles[i].isAlive())
			{
				Particle particle = ParticlePool.particles[i];
				particle.observer.onUpdate(particle);
			}
		}
	}
}
