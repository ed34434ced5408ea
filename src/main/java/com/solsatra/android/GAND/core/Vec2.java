/*
 * Mutable 2D vector whose mutators change the receiver in place and return it, so calls can be
 * chained. Tween copies into such objects and writes their x and y fields directly while tweening.
 */
package com.solsatra.android.GAND.core;

import com.solsatra.gllib.math.MathUtil;

/**
 * 2d vectors, can represent points in a 2d space or directions
 *
 */
public final class Vec2
{
	public float x;
	public float y;
	
	public Vec2()
	{
		x = 0.0f;
		y = 0.0f;
	}

	public Vec2(float x, float y)
	{
		this.x = x;
		this.y = y;
	}
	
	public final Vec2 copy(Vec2 from)
	{
		x = from.x;
		y = from.y;
		
		return this;
	}
	
	/**
	 * Works in place, so a.subtract(b) leaves a holding a - b and leaves b unchanged.
	 */
	public final Vec2 subtract(Vec2 from)
	{
		x -= from.x;
		y -= from.y;
		
		return this;
	}
	
	public final Vec2 set(float x, float y)
	{
		this.x = x;
		this.y = y;
		
		return this;
	}
	
	/**
	 * Returns the distance between 2 points in the 2D space
	 */
	public static float distance(Vec2 p1, Vec2 p2)
	{
		float dx = p1.x - p2.x;
		float dy = p1.y - p2.y;
		
		return MathUtil.sqrt(dx * dx + dy * dy);
	}
	
	public final Vec2 normalize()
	{
		// A zero vector gives mag 0, and 0/0 turns both components into NaN.
		float mag = MathUtil.sqrt(x * x + y * y);
		
		x /= mag;
		y /= mag;
		
		return this;
	}
	
	public final boolean equals(Object otherPoint)
	{
		if(otherPoint instanceof Vec2)
		{
			Vec2 temp = (Vec2)otherPoint;
			
			return temp.x == x && temp.y == y;
		}
		
		return super.equals(otherPoint);
	}
	
	public final int hashCode()
	{
		// Adding 0.0f turns -0.0f into 0.0f, so vectors that are equal under == despite
		// differently signed zeros get the same hash.
		String code = "x" + (x + 0.0f) + "y" + (y + 0.0f);
		
		return code.hashCode();
	}
	
	public final String toString()
	{
		return "(" + x + ", " + y + ")";
	}
}
