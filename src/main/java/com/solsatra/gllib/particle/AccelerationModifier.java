package com.solsatra.gllib.particle;

import com.solsatra.gllib.math.Vector3;

/**
 * Adds a constant acceleration, given per second, to each particle's velocity.
 */
public final class AccelerationModifier implements ParticleModifier
{
	//Constant acceleration force 
	private Vector3 acceleration;
	
	//Scratch vector
	private static Vector3 scratch = new Vector3();
	
	//
	//Construct with vector accel
	//
	public AccelerationModifier(float x, float y, float z)
	{
		acceleration = new Vector3(x, y, z);
	}

	/**
	 * Example: acceleration (0,-10,0) over 50 ms adds (0,-0.5,0). The scratch vector is static, so
	 * calls must not overlap across threads.
	 */
	@Override
	public void modify(Particle particle, int timeMs)
	{
		//get velocity ref
		Vector3 velocity = particle.velocity;
		
		//get acceleration per second
		scratch.copyFrom(acceleration);
		
		//scale by time
		scratch.scale(timeMs / 1000.0f);
		
		//apply to velocity
		velocity.add(scratch);
	}
}
