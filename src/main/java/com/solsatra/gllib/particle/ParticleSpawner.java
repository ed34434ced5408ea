/*
 * Callback an emitter uses to set up each particle it takes from the pool.
 */
package com.solsatra.gllib.particle;

//
//
// Interface for spawners
//
//
public interface ParticleSpawner
{
	public void spawn(Particle toInit, ParticleEmitter emiter);
}
