/*
 * Holds one bone's keyframed position, rotation and scale tables read from a stream, and samples
 * them at the current time. load reads the start time, key spacing and key count, derives the end
 * time, and reads three length-prefixed float tables. evaluate then finds the two keys around time
 * in any table laid out as three floats per key. copy gives a new track that shares the loaded
 * tables but has fresh time, mode and transform state.
 */
package com.solsatra.gllib.camera;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.Quaternion;
import com.solsatra.gllib.math.Vector3;
import com.solsatra.gllib.secure.ByteOrderInputStream;

import java.io.IOException;

public final class AnimationTrack implements Cloneable{
	public int time;
	public int loopsLeft = -1;
	public int mode;
	
	public float[] transform;
	
	public Quaternion currentRotation;
	public Vector3 currentPos;
	public Vector3 currentScale;
	
	public float[] positions;
	public float[] rotations;
	public float[] scales;
	
	public int startTime;
	public int curStartTime;
	public int endTime;
	public int curEndTime;
	public int stepLength;
	public int keyCount;
	
	public static Quaternion scratchA = new Quaternion();
	public static Quaternion scratchB = new Quaternion();
	public AnimationTrack(){
		loopsLeft 	= -1;
		mode 		= -1;
		
		transform 	= new float[16];
		currentRotation 	= new Quaternion();
		currentPos 	= new Vector3();
		currentScale 	= new Vector3();
	}
	
	public final void load(ByteOrderInputStream in) throws IOException{
		startTime = curStartTime = in.readInt();
		stepLength 	= in.readInt();
		keyCount 	= in.readInt();
		// Keys are evenly spaced, so startTime 100, stepLength 50 and keyCount 4 give endTime 250.
		endTime = curEndTime = (keyCount - 1) * stepLength + startTime;
		
		positions 	= new float[in.readInt()];
		for (int i = 0; i < positions.length; i++)
			positions[i] = in.readFloat();
		
		rotations 	= new float[in.readInt()];
		for (int i = 0; i < rotations.length; i++)
			rotations[i] = in.readFloat();
		
		scales = new float[in.readInt()];
		for (int i = 0; i < scales.length; i++)
			scales[i] = in.readFloat();
		
		time 		= 0;
	}
	
	public final AnimationTrack copy(){
		AnimationTrack track = null;
		try {
			// The clone is shallow: positions, rotations and scales stay shared with the source,
			// and only the per-instance state below is replaced.
			track = (AnimationTrack) clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		track.time 			= 0;
		track.loopsLeft 		= -1;
		track.mode 			= -1;
		track.transform 	= new float[16];
		track.currentRotation 		= new Quaternion();
		track.currentPos 	= new Vector3();
		track.currentScale 	= new Vector3();
		return track;
	}
	
	public void evaluate(float[] table, Vector3 out){
		// A three-float table has a single key, so that key is returned at any time; before
		// startTime the first key is used, and after endTime the last.
		if (time < startTime || table.length == 3)
			out.set(table[0], table[1], table[2]);
		else if (time > endTime){
			int i = table.length - 3;
			out.set(table[i], table[i + 1], table[i + 2]);
		}else {
			int timeOffset = time - startTime;
			// Example with startTime 100, stepLength 50 and keyCount 4: time 180 gives offset 80,
			// keyIdx 1 and remainder 30, so keys 1 and 2 (table[3..5] and table[6..8]) are
			// interpolated with 30 of 50 elapsed.
			int keyIdx = Math.max(timeOffset / stepLength, 0);
			timeOffset -= keyIdx * stepLength;
			
			int keyIdxA = Math.max(Math.min(keyIdx, keyCount - 1), 0);
			// Clamping covers time equal to endTime: 250 gives keyIdx 3, and both indices stay on
			// the last key instead of reading past the table.
			int keyIdxB = Math.max(Math.min(keyIdx + 1, keyCount - 1), 0);
			
			keyIdxA *= 3;
			keyIdxB *= 3;
			out.set(
				GLLib.interpolate(table[keyIdxA    ], table[keyIdxB    ], stepLength, timeOffset),
				GLLib.interpolate(table[keyIdxA + 1], table[keyIdxB + 1], stepLength, timeOffset),
				GLLib.interpolate(table[keyIdxA + 2], table[keyIdxB + 2], stepLength, timeOffset)
			);
		}
	}
}
