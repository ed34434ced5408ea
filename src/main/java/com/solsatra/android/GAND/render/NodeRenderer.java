/*
 * Animates and draws one Skeleton. select advances every bone whose track is in mode 0: it wraps
 * the time, counts loops, interpolates position, scale and rotation, and builds a bone matrix.
 * draw then renders the whole skeleton, or the single bone named by nodeIndex, with optional
 * colour and alpha overrides. The overrides are undone afterwards, so they last for this call
 * only. The position and scale helpers delegate to the skeleton, and update and updateAnimations
 * both just call select.
 */
package com.solsatra.android.GAND.render;

import android.opengl.Matrix;

import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.callbacks.Selector;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.gllib.camera.AnimationTrack;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.camera.Bone;
import com.solsatra.gllib.camera.Skeleton;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Vector3;

/**
 * Renderer for a 3D skeleton model node. Selector updates bone animations and
 * matrices; Drawable handles rendering with configurable alpha, color, and transforms.
 */
public final class NodeRenderer implements Drawable, Selector
{
	/**
	 * A shared instance built when the class loads, using model 0.
	 */
	public static NodeRenderer instance = new NodeRenderer();
	
	public Skeleton node;
	/**
	 * Defaults to 0, so draw renders only bone 0 unless this is set to -1 for the whole skeleton.
	 */
	public int nodeIndex;
	public int alpha = 255;
	public boolean useGroupDraw = false;
	private boolean flag = false;
	public boolean useColorOverride = false;
	/**
	 * One buffer that getMatrixAt and getMatrix refill and return, so each call overwrites the
	 * array handed out by the previous one.
	 */
	private float[] matrixBuffer = {0f, 0f, 0f, 0f, 0f, 0f};
	private int translateX;
	private int translateY;
	private int translateZ;
	
	public NodeRenderer()
	{
		this.node = ModelCache.getModel(0);
	}
	
	public void translate(float x, float y, float z)
	{
		this.node.setPosition(x, y, z);
	}
	
	public void translate(Vec3 pos)
	{
		this.node.setPosition(pos.x, pos.y, pos.z);
	}
	
	public void setPosition(float x, float y, float z)
	{
		translate(x, y, z);
	}

	public void setPosition(Vec3 pos)
	{
		translate(pos);
	}

	public void setPositionVec(Vec3 pos)
	{
		translate(pos);
	}

	public void scaleLayer(float s)
	{
		scale(s, s, s);
	}

	public void update(int elapsed)
	{
		select(elapsed);
	}

	public void updateAnimations(int elapsed)
	{
		select(elapsed);
	}

	public void rotate(float angle)
	{
		this.node.setRotationZ(angle);
	}
	
	public void setNode(Skeleton node)
	{
		this.node = node;
		
		// The animation reset is skipped while MovingPiece.creatingSprite is set.
		if (!MovingPiece.creatingSprite)
		{
			this.node.resetAnimation(-1);
		}
	}
	
	public void setNodeByIndex(int modelId)
	{
		// Negative ids leave the current node in place.
		if (modelId >= 0)
		{
			setNode(ModelCache.getModel(modelId));
		}
	}
	
	public float[] getMatrixAt(int boneIndex)
	{
		this.node.getBoneBounds(this.matrixBuffer, boneIndex);
		return this.matrixBuffer;
	}
	
	public void scale(float sx, float sy, float sz)
	{
		this.node.setRotation(sx, sy, sz);
	}
	
	public void setColorOffset(int r, int g, int b)
	{
		// These three values are passed to ModelCache.setPartState during draw when
		// useColorOverride is set.
		this.translateX = r;
		this.translateY = g;
		this.translateZ = b;
	}
	
	@Override
	public void select(int elapsed)
	{
		// Check whether any bone has an animation in mode 0
		boolean hasForwardAnim = false;
		
		// The first pass only checks whether any bone has a mode-0 track; if none does, select
		// does nothing.
		for (Bone bone : node.bones)
		{
			if (bone.animation != null)
			{
				if (bone.animation.mode == 0)
				{
					hasForwardAnim = true;
					break;
				}
			}
		}
		
		if (hasForwardAnim)
		{
			for (Bone bone : node.bones)
			{
				if (bone.animation != null)
				{
					if (bone.animation.mode == 0)
					{
						AnimationTrack track = bone.animation;
						
						// The time is wrapped when it falls outside the window from curStartTime
						// up to, but not including, curEndTime.
						if (track.time >= track.curEndTime || track.time < track.curStartTime)
						{
							// Wrap the animation time
							if (track.time < track.curEndTime || track.curEndTime == 0)
							{
								// Used when the time is before the start or the end is 0: with
								// start 100, end 500 and time 80, the time becomes
								// 500-(100-80)=480.
								track.time = track.curEndTime - (track.curStartTime - track.time);
							}
							else
							{
								// Used when the time has run past the end: with start 100, end 500
								// and time 520, 520%500=20, plus 100 gives 120.
								track.time %= track.curEndTime;
								track.time += track.curStartTime;
							}
							
							// Handle repeat counter
							if (track.loopsLeft > 0)
							{
								// A positive count drops by one on each wrap; a negative count
								// never reaches 0, so that track loops forever.
								track.loopsLeft--;
							}
							
							if (track.loopsLeft == 0)
							{
								// End of repetitions
								track.mode = 2;
								// At 0 the track leaves mode 0, so later select calls skip it. Its
								// time is pinned to the end for non-negative elapsed, or to the
								// start otherwise.
								track.time = elapsed >= 0 ? track.curEndTime : track.curStartTime;
							}
						}
						
						// Evaluate the position and scale tracks for the current time
						track.evaluate(track.positions, track.currentPos);
						// Evaluation uses the time from before this call's step; elapsed is added
						// only after the matrix is built, so any overshoot is wrapped on the next
						// call.
						track.evaluate(track.scales, track.currentScale);
						
						// Interpolate rotation keyframes; before the start or with a single keyframe use the first one
						if (track.time >= track.startTime && track.rotations.length != 4)
						{
							if (track.time > track.endTime)
							{
								// Past end -- use last keyframe
								int lastIdx = track.rotations.length - 4;
								track.currentRotation.set(track.rotations[lastIdx], track.rotations[lastIdx + 1],
										track.rotations[lastIdx + 2], track.rotations[lastIdx + 3]);
							}
							else
							{
								int relTime = track.time - track.startTime;
								// Each keyframe is four floats, stepLength apart, and stepLength
								// must be nonzero. With startTime 0, stepLength 100 and time 250:
								// keyIndex is 2, fracTime is 50 and t is 0.5, halfway between keys
								// 2 and 3.
								int keyIndex = Math.max(relTime / track.stepLength, 0);
								int fracTime = relTime - track.stepLength * keyIndex;
								
								// Both keys are clamped to the range 0 to keyCount-1, so at the
								// last key prev and next are the same.
								int prevKey = Math.max(Math.min(keyIndex, track.keyCount - 1), 0);
								int nextKey = Math.max(Math.min(keyIndex + 1, track.keyCount - 1), 0);
								
								int prevOffset = prevKey << 2;
								int nextOffset = nextKey << 2;
								
								AnimationTrack.scratchA.set(
										track.rotations[prevOffset], track.rotations[prevOffset + 1],
										track.rotations[prevOffset + 2], track.rotations[prevOffset + 3]);
								
								AnimationTrack.scratchB.set(
										track.rotations[nextOffset], track.rotations[nextOffset + 1],
										track.rotations[nextOffset + 2], track.rotations[nextOffset + 3]);
								
								float t = (float) fracTime / track.stepLength;
								MathUtil.slerp(AnimationTrack.scratchA, AnimationTrack.scratchB, track.currentRotation, t);
							}
						}
						else
						{
							// Used before startTime or when there is only one keyframe, since
							// rotations.length is then 4.
							track.currentRotation.set(track.rotations[0], track.rotations[1],
									track.rotations[2], track.rotations[3]);
						}
						
						// Build transform matrix from interpolated position, rotation, and scale
						Matrix.setIdentityM(Bone.tempMatrix, 0);
						
						// Translate to current position
						Matrix.translateM(Bone.tempMatrix, 0,
								track.currentPos.values[0], track.currentPos.values[1], track.currentPos.values[2]);
						
						// Apply rotation from quaternion if not zero and not NaN
						boolean hasRotation = track.currentRotation.values[0] != 0f || track.currentRotation.values[1] != 0f
								|| track.currentRotation.values[2] != 0f;
						// Rotation is skipped when the axis, values 0 to 2, is all zero or
						// contains NaN, so rotateM only ever gets a usable axis. Values[3] is
						// passed as the angle.
						boolean hasNaN = Float.isNaN(track.currentRotation.values[0]) || Float.isNaN(track.currentRotation.values[1])
								|| Float.isNaN(track.currentRotation.values[2]);
						
						if (hasRotation && !hasNaN)
						{
							// The finished transform is mirrorMatrix × (translate·rotate·scale).
							// It is stored in track.transform, and boneMatrix then refers to that
							// same array.
							Matrix.rotateM(Bone.tempMatrix, 0, track.currentRotation.values[3],
									track.currentRotation.values[0], track.currentRotation.values[1], track.currentRotation.values[2]);
						}
						
						// Apply scale
						Matrix.scaleM(Bone.tempMatrix, 0,
								track.currentScale.values[0], track.currentScale.values[1], track.currentScale.values[2]);
						
						// Combine with mirror matrix
						Matrix.multiplyMM(track.transform, 0,
								Bone.mirrorMatrix, 0, Bone.tempMatrix, 0);
						
						// Advance time
						track.time += elapsed;
						
						// Set this bone's matrix to the animation transform
						bone.boneMatrix = bone.animation.transform;
					}
				}
			}
		}
	}
	
	@Override
	public void draw()
	{
		// Apply color override if enabled
		if (this.useColorOverride)
		{
			// The overrides are applied only for this draw and reset to 255 at the end, so the
			// next user of the skeleton starts from defaults.
			ModelCache.setPartState(this.node, this.translateX, this.translateY, this.translateZ);
		}
		
		// Apply semi-transparency if needed
		if (this.alpha != 255)
		{
			ModelCache.setAlpha(this.node, this.alpha);
		}
		
		if (nodeIndex != -1)
		{
			if (useGroupDraw)
			{
				// Group-based rendering path
				Skeleton skel = this.node;
				int boneIdx = this.nodeIndex;
				
				// Two transforms are pushed, the world matrix and then the camera projection,
				// which matches popTransforms(2).
				BatchRenderer.applyTransforms(skel.getWorldMatrix());
				BatchRenderer.applyTransforms(BatchRenderer.getCamera().getProjectionMatrix());
				
				skel.bones[boneIdx].render();
				
				BatchRenderer.popTransforms(2);
			}
			else
			{
				this.node.drawBone(this.nodeIndex);
			}
		}
		else if (useGroupDraw)
		{
			// Group-based rendering path
			Skeleton skel = this.node;
			
			BatchRenderer.applyTransforms(skel.getWorldMatrix());
			
			float[] viewMat = BatchRenderer.getCamera().getProjectionMatrix();
			
			// If the camera has no projection, the world matrix is pushed a second time, so there
			// are still exactly two transforms to pop.
			if (viewMat == null)
			{
				viewMat = skel.getWorldMatrix();
			}
			
			BatchRenderer.applyTransforms(viewMat);
			
			int boneCount = skel.bones.length;
			
			for (int i = 0; i < boneCount; i++)
			{
				skel.bones[i].render();
			}
			
			BatchRenderer.popTransforms(2);
		}
		else
		{
			this.node.draw();
		}
		
		// Restore color state after override
		if (this.useColorOverride)
		{
			// Resets the colour to 255,255,255 and the alpha to 255 only when they were changed
			// above.
			ModelCache.setPartState(this.node, 255, 255, 255);
		}
		
		// Restore full opacity
		if (this.alpha != 255)
		{
			ModelCache.setAlpha(this.node, 255);
		}
	}
	
	public float[] getMatrix()
	{
		// The same as getMatrixAt(0), and it shares the same buffer.
		this.node.getBoneBounds(this.matrixBuffer, 0);
		return this.matrixBuffer;
	}
	
	public Skeleton getNode()
	{
		return this.node;
	}
	
	public Vector3 getRotation()
	{
		return this.node.rotation;
	}
	
	public void setRotationY(float y)
	{
		Skeleton skel = this.node;
		skel.rotation.values[1] = y;
		// Writing rotation.values directly skips the setters, so dirty is set by hand here.
		skel.dirty = true;
	}
	
	public void setRotationX(float x)
	{
		Skeleton skel = this.node;
		skel.rotation.values[0] = x;
		skel.dirty = true;
	}
}
