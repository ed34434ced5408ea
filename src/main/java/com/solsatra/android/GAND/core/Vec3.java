/*
 * Mutable 3D vector, used like Vec2: its mutators work in place and return the receiver. It can
 * also be written to and read back from a RecordStore keyed by three integer ids, and its equals
 * and hashCode agree on signed zeros.
 */
package com.solsatra.android.GAND.core;

import com.solsatra.gllib.math.MathUtil;

/**
 * 3d vectors, can represent points in a 3d space or directions
 *
 */
public final class Vec3
{
	/**
	 * Shared public instance with public fields, so it holds the origin only as long as no holder
	 * writes to it.
	 */
	public static Vec3 ZERO = new Vec3();
	public float x;
	public float y;
	public float z;
	
	public Vec3()
	{
		x = y = z = 0.0f;
	}

	/**
	 * Builds a point on the z = 0 plane from 2D coordinates.
	 */
	public Vec3(float x, float y)
	{
		this.x = x;
		this.y = y;
		z = 0.0f;
	}
	
	public Vec3(Vec3 from)
	{
		x = from.x;
		y = from.y;
		z = from.z;
	}

	public Vec3(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public final Vec3 copy(Vec3 from)
	{
		x = from.x;
		y = from.y;
		z = from.z;
		
		return this;
	}
	
	public final Vec3 set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		
		return this;
	}
	
	public final void load(RecordStore store)
	{
		// Reads the same three keys that save writes, so save followed by load restores x, y and
		// z.
		x = store.get(Integer.valueOf(29168)).getFloat(0.0f);
		y = store.get(Integer.valueOf(29169)).getFloat(0.0f);
		z = store.get(Integer.valueOf(29170)).getFloat(0.0f);
	}
	
	public final RecordStore save()
	{
		RecordStore store = new RecordStore();
		
		store.put(Integer.valueOf(29168), new Variant(x));
		store.put(Integer.valueOf(29169), new Variant(y));
		store.put(Integer.valueOf(29170), new Variant(z));
		
		return store;
	}
	
	/**
	 * Returns the distance between 2 points in the 3D space
	 */
	public static float distance(Vec3 p1, Vec3 p2)
	{
		float dx = p1.x - p2.x;
		float dy = p1.y - p2.y;
		float dz = p1.z - p2.z;
		
		return MathUtil.sqrt(dx * dx + dy * dy + dz * dz);
	}
	
	public final boolean equals(Object otherPoint)
	{
		if(otherPoint instanceof Vec3)
		{
			Vec3 temp = (Vec3)otherPoint;
			
			// Components are compared with ==, so a vector holding NaN never equals anything, not
			// even itself. A non-Vec3 argument falls through to identity comparison.
			return temp.x == x && temp.y == y && temp.z == z;
		}
		
		return super.equals(otherPoint);
	}
	
	public final int hashCode()
	{
		// 0.0f and -0.0f compare equal above, so both hash as 0.
		int h = x == 0.0f ? 0 : Float.floatToIntBits(x);
		h = 31 * h + (y == 0.0f ? 0 : Float.floatToIntBits(y));
		h = 31 * h + (z == 0.0f ? 0 : Float.floatToIntBits(z));
		return h;
	}
	
	public final String toString()
	{
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
