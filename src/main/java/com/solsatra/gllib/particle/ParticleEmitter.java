package com.solsatra.gllib.particle;

import com.solsatra.gllib.math.Vector3;

import java.util.ArrayList;

//
//
// emits particles to particle pool from a spawn position
//
//
public final class ParticleEmitter
{
	//Remaining time for this simulator to continue (0 if finished)-1 means infinite
	public int remainingTime;
	
	//Amount of particles emitted per second
	private float emitRate;
	/**
	 * Fraction of a particle carried between updates, so low rates still emit over several frames.
	 */
	private float emitRemainder;
	
	//Spawner used to spawn particles
	private ParticleSpawner spawner;
	
	//Modifiers added to emitter
	private ArrayList<ParticleModifier> modifiers;
	
	//Position of emitter
	public Vector3 position;
	
	//Observer passed on to emitted particles
	public ParticleObserver observer;
	
	//
	//Construct particle emitter with spawner and params
	//
	public ParticleEmitter(int time, float emitRate, ParticleSpawner spawner, Vector3 position)
	{
		this.remainingTime = time;
		this.emitRate = emitRate;
		this.spawner = spawner;
		this.position = position;
		this.modifiers = new ArrayList<ParticleModifier>();
	}
	
	//
	//Called by particle simulator when updating
	//
	final public void update(int deltaMs)
	{
		// Zero means finished; a negative time (-1) never counts down and emits forever.
		if(remainingTime == 0)
		{
			return;
		}
		
		//Compute emission of particles for this update
		emitRemainder += emitRate * deltaMs / 1000;
		
		// Example: 30 per second over 50 ms adds 1.5, so one particle is emitted and 0.5 is
		// carried over.
		if(emitRemainder >= 1)
		{
			int amountToEmit = (int)emitRemainder;
			emitRemainder -= (float)amountToEmit;
			for(int index = 0; index < amountToEmit; ++index)
			{
				//get a particle from particle manager
				Particle obtainedParticle = ParticlePool.obtain();
				
				//Share the emitter's modifiers with the particle
				obtainedParticle.modifiers = this.modifiers;
				
				//Add observer
				obtainedParticle.observer = observer;
				
				//Set its properties
				spawner.spawn(obtainedParticle, this);
			}
		}
		
		//Decrease timer if constant time
		if(remainingTime > 0)
		{
			// Clamped so an overshoot ends at 0 (finished) rather than going negative, which would
			// read as infinite.
			remainingTime -= deltaMs;
			remainingTime = Math.max(0, remainingTime);
		}
	}
	
	/**
	 * The list is shared by reference with emitted particles, so a modifier added later also acts
	 * on particles already alive.
	 */
	final public void addModifier(ParticleModifier modifier)
	{
		modifiers.add(modifier);
	}
}
