package com.solsatra.gllib.particle;

import com.solsatra.android.GAND.callbacks.Selector;
import com.solsatra.gllib.math.Vector3;

import java.util.List;

//
//
// describes a particle object with position, velocity and lifetime
//
//
public final class Particle
{
	//Position and velocity
	public Vector3 position = new Vector3();
	/**
	 * Units per second; ParticlePool scales it by elapsed ms / 1000 each update.
	 */
	public Vector3 velocity = new Vector3();
	
	//Weight
	public float weight;
	
	//Animator for particle
	public Selector animator;
	
	//Observer for particle
	public ParticleObserver observer;
	
	//Time state
	public int startLife = -1;
	/**
	 * Alive only while life > 0, so the initial -1 leaves a new particle free for the pool.
	 */
	public int life = -1;
	
	//Modifiers
	List<ParticleModifier> modifiers;
	
	//Static scratch vector
	static Vector3 scratch = new Vector3();
	
	//
	//Is the particle alive?
	//
	final public boolean isAlive()
	{
		return life > 0;
	}
	
	//
	//Set lifetime
	//
	final public void setLifetime(int life)
	{
		// startLife keeps the initial lifetime while life counts down.
		this.startLife = life;
		this.life = life;
	}
}
