/*
 * Builds and draws a hierarchy of bones from one packed byte array. load reads per-bone transforms
 * with mesh and parent indices, then the meshes. It then replaces each linked bone with a copy of
 * its mesh that takes over the bone's matrix, and finally attaches animation tracks by bone index.
 * At draw time the world matrix, rebuilt lazily from translation, rotation and scale, is pushed
 * once around all bone renders. copy duplicates the bones and remaps parent links, so the new
 * skeleton does not point into the old one.
 */
package com.solsatra.gllib.camera;

import android.opengl.Matrix;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.Vector3;
import com.solsatra.gllib.secure.ByteOrderInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class Skeleton{
	public Bone[] bones;
	
	public Vector3 translation 	= new Vector3(0, 0, 0);
	public Vector3 rotation 	= new Vector3(0, 0, 0);
	public Vector3 scale 		= new Vector3(1, 1, 1);
	
	private float[] worldMatrix = new float[16];
	public boolean dirty 		= true;
	
	private void releaseAll(){
		for (Bone b : bones)
			b.releaseBuffers();
	}
	
	public final void draw(){
		// Push and pop are paired, so the bones render inside this skeleton's world transform and
		// the caller's stack is unchanged afterwards.
		BatchRenderer.applyTransforms(getWorldMatrix());
		
		final int length = bones.length;
		for (int i = 0; i < length; i++)
			bones[i].render();
		
		BatchRenderer.popTransforms(1);
	}
	
	public final void drawBone(int idx){
		BatchRenderer.applyTransforms(getWorldMatrix());
		bones[idx].render();
		BatchRenderer.popTransforms(1);
	}
	
	public final Vector3 getBoneOffset(int idx){
		// Only bones without a mesh, such as bones loaded with no link, report a position, which
		// is the bone's translation taken through the world matrix.
		if (bones[idx].mesh != null)
			return null;
			
		Vector3 pos = bones[idx].getPosition();
		BatchRenderer.applyTransforms(getWorldMatrix());
		BatchRenderer.transformVertices(pos.values, 0, 3, 1);
		BatchRenderer.popTransforms(1);
		
		return pos;
	}
	
	public final void getBoneBounds(float[] out, int idx){
		bones[idx].copyBounds(out);
	}
	
	public final float[] getWorldMatrix(){
		if (dirty){
			float[] mat = worldMatrix;
			
			Matrix.setIdentityM(mat, 0);
			Matrix.translateM(mat, 0, translation.values[0], translation.values[1], translation.values[2]);
			
			// With post-multiplication, points are scaled first, then turned about X, Y and Z in
			// that order, then translated.
			Matrix.rotateM(mat, 0, rotation.values[2], 0, 0, 1);	// Z
			Matrix.rotateM(mat, 0, rotation.values[1], 0, 1, 0);	// Y
			Matrix.rotateM(mat, 0, rotation.values[0], 1, 0, 0);	// X

			Matrix.scaleM(mat, 0, scale.values[0], scale.values[1], scale.values[2]);
			dirty = false;
		}
		
		return worldMatrix;
	}
	
	/**
	 * loopsLeft ends as loop, mode as 0, and the current time window is reset to the full track.
	 */
	public final void resetAnimation(int loop){
		for (Bone b : bones){
			if (b.animation != null){
				b.animation.time 				= 0;
				b.animation.mode 				= -1;
				
				b.animation.loopsLeft 			= 0;
				b.animation.loopsLeft 			= loop;
				
				b.animation.mode 				= 0;
				b.animation.curStartTime 	= b.animation.startTime;
				b.animation.curEndTime 		= b.animation.endTime;
			}
		}
	}
	
	public final void setRotationZ(float a){
		rotation.values[2] = a;
		dirty = true;
	}
	
	public final Skeleton copy(){
		Skeleton instance = new Skeleton();
		
		final int length = bones.length;
		instance.bones = new Bone[length];
		for (int i = 0; i < length; i++)
			instance.bones[i] = bones[i].copy();
		
		// Bone.copy keeps the parent from the source skeleton, so each parent is found by its
		// index and replaced by the copy at that index.
		for (int i = 0; i < length; i++){
			if (bones[i].parent != null){
				Bone parent = bones[i].parent;
				int parentIdx = -1;
				for (int j = 0; j < bones.length; j++){
					if (bones[j] == parent){ 
						parentIdx = j;
						break;
					}
				}
				
				instance.bones[i].parent = instance.bones[parentIdx];
			}
		}
		
		instance.setPosition(
				translation.values[0], 
				translation.values[1], 
				translation.values[2]
		);
		
		instance.setScale(
				scale.values[0],
				scale.values[1],
				scale.values[2]
		);
		
		instance.setRotation(
				rotation.values[0],
				rotation.values[1],
				rotation.values[2]
		);
		
		return instance;
	}
	
	public final void resetAnimStates(){
		for (Bone b : bones){
			if (b.animation != null)
				b.animation.mode = 1;
		}
	}
	
	public final void setPositionZ(float depth){
		translation.values[2] = depth;
		dirty = true;
	}
	
	public final void setScale(float x, float y, float z){
		scale.set(x, y, z);
		dirty = true;
	}
	
	public final void setRotation(float x, float y, float z){
		rotation.set(x, y, z);
		dirty = true;
	}
	
	public final void setPosition(float x, float y, float z){
		translation.set(x, y, z);
		dirty = true;
	}
	
	public final void uploadAll(){
		for (Bone b : bones)
			b.uploadBuffers();
	}
	
	private static boolean contains(int[] array, int value){
		for (int i = 0; i < array.length; i++)
			if (array[i] == value)
				return true;
		
		return false;
	}
	
	public static Skeleton load(byte[] data, boolean releaseData, int offset, int count, boolean alloc){
		Skeleton s = null;
		try{
			s = new Skeleton();
			ByteOrderInputStream in = new ByteOrderInputStream(new ByteArrayInputStream(data));
			
			final int flags 			= in.readInt();
			final int boneCount 		= in.readInt();
			
			// mesh index and parent bone index per bone
			int[] links 				= new int[boneCount];
			int[] parentLinks 			= new int[boneCount];
			
			s.bones 					= new Bone[boneCount];
			for (int i = 0; i < boneCount; i++){
				// Bones with indices from offset to offset + count - 1 get no mesh or parent link,
				// and their 4 link bytes are skipped; offset 2 and count 3 blank bones 2, 3 and 4.
				if (i < offset || i > (offset + count) - 1){
					links[i] 				= in.readShort();
					parentLinks[i] 			= in.readShort();
				}else{
					links[i] 				= -1;
					parentLinks[i] 			= -1;
					
					in.bytesRead += 4;
					in.dataInput.skipBytes(4);
				}
				
				s.bones[i] 					= new Bone();
				Bone bone 					= s.bones[i];
				
				Bone.initStatics();
				
				final float xp = in.readFloat();
				final float yp = in.readFloat();
				final float zp = in.readFloat();
				final float xd = in.readFloat();
				final float yd = in.readFloat();
				final float zd = in.readFloat();
				final float a = in.readFloat();
			
				float xs = in.readFloat();
				float ys = in.readFloat();
				float zs = in.readFloat();
				
				Matrix.setIdentityM(Bone.tempMatrix, 0);
				Matrix.translateM(Bone.tempMatrix, 0, xp, yp, zp);
				
				// rotateM normalizes the axis, so a zero axis is skipped rather than divided by a
				// zero length.
				if (xd != 0 || yd != 0 || zd != 0)
					Matrix.rotateM(Bone.tempMatrix, 0, a, xd, yd, zd);
					
				Matrix.scaleM(Bone.tempMatrix, 0, xs, ys, zs);
				// The local transform applies scale, then rotation, then translation, and the left
				// product then mirrors it on x.
				Matrix.multiplyMM(bone.boneMatrix, 0, Bone.mirrorMatrix, 0, Bone.tempMatrix, 0);
			}
			
			final int meshCount 		= in.readInt();
			ArrayList<Bone> meshes = new ArrayList<Bone>(meshCount);
			for (int i = 0; i < meshCount; i++){ 
				Bone b = new Bone();
				// A mesh whose index appears in neither links nor parentLinks loads without vertex
				// data.
				b.load(in, data, flags, !contains(links, i) && !contains(parentLinks, i), alloc);
				meshes.add(b);
			}
			
			int i;
			for (int n = 0; n < boneCount; n++){ 
				int link = links[n]; 
				int parentIdx = parentLinks[n];
				if (link != -1){
					Bone bone = s.bones[n];
					Bone copy = meshes.get(link).copy();
					// The mesh copy takes the bone's matrix array itself, so a change to one is
					// seen by the other.
					copy.boneMatrix = bone.boneMatrix;

					if (copy.bounds != null){
						float[] bounds = new float[3 << 1];
						copy.copyBounds(bounds);
						
						Bone.boundsStack.push(copy.boneMatrix);
						Bone.boundsStack.applyAll(bounds, 0, 3, 2);
						Bone.boundsStack.pop(1);
						
						// Transforming the corners can swap them, so each axis is sorted again;
						// under the x mirror, min 1 and max 3 become -1 and -3, which are stored
						// as min -3 and max -1.
						copy.bounds[0] = bounds[0] < bounds[3] ? bounds[0] : bounds[3];
						copy.bounds[1] = bounds[1] < bounds[4] ? bounds[1] : bounds[4];
						copy.bounds[2] = bounds[2] < bounds[5] ? bounds[2] : bounds[5];
						copy.bounds[3] = bounds[0] > bounds[3] ? bounds[0] : bounds[3];
						copy.bounds[4] = bounds[1] > bounds[4] ? bounds[1] : bounds[4];
						copy.bounds[5] = bounds[2] > bounds[5] ? bounds[2] : bounds[5];
					}
					
					s.bones[n] = copy;
					
					if (parentIdx != -1){
						s.bones[n].parent = s.bones[parentIdx];
					}
				}
			}
		
			// Each track names its bone by a short index into the final bone array, so a track can
			// belong to a mesh copy or to a plain bone.
			final int animCount = in.readInt();
			for (i = 0; i < animCount; i++){
				final int boneIdx 		= in.readShort();
				final Bone animatedBone = s.bones[boneIdx];
				animatedBone.animation = new AnimationTrack();
				animatedBone.animation.load(in);
			}
			
			// Releasing drops the CPU vertex and index arrays of the skeleton's bones, after which
			// they can no longer be batched.
			if (releaseData){
				meshes.clear();
				s.releaseAll();
			}
		} catch (IOException e) {
			// Any read failure gives null instead of a partly built skeleton.
			GLLib.handleException(e);
			s = null;
		}
		
		return s;
	}
};
