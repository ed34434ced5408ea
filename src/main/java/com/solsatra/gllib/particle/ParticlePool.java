package com.solsatra.gllib.particle;

//
//
// describes a particle pool that can be used to simulate
// many particle systems at time
//
//
public class ParticlePool
{
	/**
	 * Must be filled by allocate before obtain or updateAll is called.
	 */
	public static Particle[] particles;
	
	//use this spare particle when there's none free
	private static Particle spare = new Particle();
	
	//
	//Obtain available particle in pool
	//
	static public Particle obtain()
	{
		//Obtain a disabled particle from pool
		for(int index = 0; index < particles.length; ++index)
		{
			//get a dead particle
			if(!particles[index].isAlive())
			{
				// The slot is not marked alive here, so the spawner must give it a positive life
				// or the next obtain returns it again.
				return particles[index];
			}
		}
		
		//If there's none availble return the spare and pray for not crashing
		return spare;
	}
	
	//
	//Update particles akin to time
	//
	public static void updateAll(int timeMs)
	{
		for(int index = 0; index < particles.length; ++index)
		{
			if(!particles[index].isAlive())
			{
				continue;
			}
			
			//Shorthand reference
			Particle particle = particles[index];
			
			//First update animator
			if(particle.animator != null)
			{
				// The animator runs before modifiers and motion for the same elapsed time.
				particle.animator.select(timeMs);
			}
			
			//Size fetched beforehand for efficiency
			int numberOfModifiers = particle.modifiers.size();
			
			//Compute modifiers for particle in context of time elapsed
			for(int inner = 0; inner < numberOfModifiers; ++inner)
			{
				// Modifiers are read without a null check, so every live particle needs a list.
				particle.modifiers.get(inner).modify(particle, timeMs);
			}
			
			//Apply velocity to particle
			Particle.scratch.copyFrom(particle.velocity);
			// Example: velocity (10,0,0) over 16 ms moves the particle 0.16 along x.
			Particle.scratch.scale(timeMs * 0.001f);
			particle.position.add(Particle.scratch);
			
			//Update timers
			particle.life -= timeMs;
		}
	}
	
	//
	//Allocates specified particle slots
	//
	static public void allocate(int slots)
	{
		// Replaces every slot, so particles in flight are dropped.
		particles = new Particle[slots];
		for(int index = 0; index < particles.length; ++index)
		{
			particles[index] = new Particle();
		}
	}
}
