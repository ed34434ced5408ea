/*
 * A holder for four floats that MathUtil.slerp reads and writes, with an axis in values[0..2] and
 * an angle in degrees in values[3].
 */
package com.solsatra.gllib.math;

import com.solsatra.gllib.GLLib;

public final class Quaternion 
{
	public float[] values;
	
	public Quaternion()
	{
		this.values = new float[4];
	}
	
	// The components are stored in the order (x, y, z, w)
	public Quaternion(float x, float y, float z, float w) {
		this.values = new float[] {x, y, z, w};
	}
	
	
	
	public final void copyFrom(Quaternion q) { 
   	 
        GLLib.arraycopy(q.values, 0, this.values, 0, 4); 
    }
	
	
	
	public final void set(float fX, float fY, float fZ, float fW) {
		values[0] = fX;
		values[1] = fY;
		values[2] = fZ;
		values[3] = fW;
		
	}
	
	
	@Override
	public final java.lang.String toString() { 
        // Prints the four components in storage order, separated by ", ".
        return "" + this.values[0] + ", " + this.values[1] + ", " + this.values[2] + ", " + this.values[3]; }
}
