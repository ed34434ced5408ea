package com.solsatra.gllib.particle;

//
//
// Interface for particle modifier
//
//
public interface ParticleModifier
{
	//Modify particle based on time elapsed
	public void modify(Particle particle, int timeMs);
}
