package com.solsatra.gllib.particle;

//
//
// Callbacks on particle state
//
//
public abstract class ParticleObserver
{	
	/**
	 * The emitter copies its observer onto every particle it emits.
	 */
	public abstract void onUpdate(Particle p);
}
