/*
 * A mutable three-float vector whose operations all change it in place; length goes through
 * MathUtil.sqrt.
 */
package com.solsatra.gllib.math;

import com.solsatra.gllib.GLLib;

public final class Vector3 
{
	public float[] values;
	
	public Vector3()
	{
		this.values = new float[3];
	}
	
	public Vector3(float x, float y, float z) 
	{
		
		values = new float[] {x, y, z};
	}
	
	
	public final void normalize() {
        // The length is taken once before any division, so every component is divided by the same
        // value rather than by a length that shrinks partway through. A zero vector yields NaN
        // components.
        float length = this.length();
        this.values[0] /= length;
        this.values[1] /= length;
        this.values[2] /= length;
    }

	 public final float length() {
	        return MathUtil.sqrt((this.values[0] * this.values[0] + this.values[1] * this.values[1] + this.values[2] * this.values[2]));
	    }
	 
	// --- Getters ---
     public final float getX() { return this.values[0]; }
     public final float getY() { return this.values[1]; }
     public final float getZ() { return this.values[2]; }


     /**
      * Multiplies every component in place, so a negative factor reverses the direction.
      */
     public final void scale(float f) {
    	 this.values[0] *= f;
    	 this.values[1] *= f;
    	 this.values[2] *= f;
    }


     public final void copyFrom(Vector3 v) { 
    	 
         GLLib.arraycopy(v.values, 0, this.values, 0, 3); 
     }
     /**
      * Adds componentwise into this vector and leaves v unchanged.
      */
     public final void add(Vector3 v)
     {
         this.values[0] += v.values[0]; 
         this.values[1] += v.values[1]; 
         this.values[2] += v.values[2]; 
     }

     
     
     @Override
     public final java.lang.String toString() { 
         return "" + this.values[0] + ", " + this.values[1] + ", " + this.values[2]; }

	public final void set(float fX, float fY, float fZ) {
		values[0] = fX;
		values[1] = fY;
		values[2] = fZ;
		
	}
}
