/*
 * A 4x4 float matrix stored as values[row][column], with an in-place transpose, an identity setter
 * and a product that returns a new matrix.
 */
package com.solsatra.gllib.math;

import java.lang.reflect.Array;

public final class Matrix4
{
	public float[][] values;

	public Matrix4()
	{
		values = (float[][]) Array.newInstance(float.class, 4, 4);
		
	}

	public Matrix4(float[][] values) { this.values = values; }

	public final void transpose()
	{
		// Fills a fresh array and then swaps the reference in, so an array passed to the
		// constructor keeps its old contents.
		final float[][] array = (float[][]) Array.newInstance(float.class, 4, 4);
		
		for (int r = 0; r < 4; ++r)
			for (int j = 0; j < 4; ++j)
				array[j][r] = this.values[r][j];
			
			this.values = array;
		
	}

	// Sets only the diagonal to 1
	public final void setIdentity()
	{
		for (int i = 0; i < this.values.length; ++i)
		{
			this.values[i][i] = 1.0f;
		}
	}

	// Row-major 4x4 product this * matrix
    public final Matrix4 multiply(Matrix4 matrix) {
        // Writing into a new matrix leaves both operands unchanged, so m.multiply(m) gives a
        // correct square.
        Matrix4 result = new Matrix4();
        
        for (int row = 0; row < 4; row++)
        {
        	for (int col = 0; col < 4; col++) 
        	{        	
		        float sum = 0;
		        for (int i = 0; i < 4; i++) 
		        {
		            sum += this.values[row][i] * matrix.values[i][col];
		        }

		        result.values[row][col] = sum;
	        }
	    }
        
        return result;
    }
	
}
