/*
 * Holds one node of a loaded model: a 4x4 matrix, an optional parent, an optional animation track
 * and, for mesh nodes, interleaved vertex and index arrays with their layout and a material. load
 * decodes the bounds, layout and geometry from a stream that also wraps the raw source bytes, and
 * can upload them to GL buffers. render either adds the geometry to the batch being recorded or
 * flushes it and draws directly through the material's shader. A parent's matrix and the shared
 * mirror matrix are pushed before the bone's own, so a child is placed relative to its parent.
 */
package com.solsatra.gllib.camera;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.Vector3;
import com.solsatra.gllib.secure.ByteOrderInputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class Bone {
	/**
	 * initStatics creates this once as identity scaled by -1 on x; it mirrors bone matrices at
	 * load and child bones at render.
	 */
	public static float[] mirrorMatrix;
	public static float[] tempMatrix = new float[16];
	private static float[] tempResult = new float[16];
	static TransformStack boundsStack = new TransformStack(2);
	
	public Material material;
	GLHandle mesh;
	public AnimationTrack animation;
	private float[] vertices;
	private short[] indices;
	public float[] boneMatrix = new float[16];
	float[] bounds;

	Bone parent;
	
	private Vector3 localPos;
	
	public static void initStatics(){
		if (mirrorMatrix == null){
			mirrorMatrix = new float[16];
			Matrix.setIdentityM(mirrorMatrix, 0);
			Matrix.scaleM(mirrorMatrix, 0, -1, 1, 1);
		}
	}
	
	public final void render(){
		if (mesh != null){
			// Both branches push parent and mirror as two entries and pop them as two, so the
			// renderer's transform stack is left as it was found.
			if (BatchRenderer.isRecording()){
				GLLib.prepareBatch();
				// After releaseBuffers the arrays are null, and the bone adds nothing to a batch.
				if (vertices != null){
					if (parent != null){						
						BatchRenderer.applyTransforms(parent.boneMatrix);
						BatchRenderer.applyTransforms(mirrorMatrix);
					}
					
					BatchRenderer.applyTransforms(boneMatrix);
					BatchRenderer.addBatch(vertices, indices, mesh.handleState);
					BatchRenderer.popTransforms(1);
					
					if (parent != null){
						BatchRenderer.popTransforms(2);
					}
				}
			}else{
				// Pending batched geometry is drawn first, so it keeps its place ahead of this
				// direct draw.
				BatchRenderer.flush();
				
				if (parent != null){
					BatchRenderer.applyTransforms(parent.boneMatrix);
					BatchRenderer.applyTransforms(mirrorMatrix);
				}
				
				Matrix.setIdentityM(tempMatrix, 0);
				// The current stack is folded into tempMatrix and then multiplied by boneMatrix,
				// so the shader gets the stack transform times the bone transform.
				BatchRenderer.applyTransformStack(tempMatrix);
				Matrix.multiplyMM(tempResult, 0, tempMatrix, 0, boneMatrix, 0);
				material.getShader().draw(mesh, BatchRenderer.getCamera().getMatrix(), tempResult, material);
				
				if (parent != null){
					BatchRenderer.popTransforms(2);
				}
			}
		}
	}
	
	protected final void uploadBuffers(){
		if (vertices == null || indices == null)
			return;
		
		int[] handles = new int[2];
		GLES20.glGenBuffers(2, handles, 0);
		
		final int vertexBufferId = handles[0];
		final int indexBufferId = handles[1];
		
		// Sizes are in bytes, 4 per float and 2 per short, so 300 floats give 1200 bytes.
		BatchRenderer.uploadBuffer(
				vertexBufferId,
				GLES20.GL_ARRAY_BUFFER,
				vertices.length << 2,
				FloatBuffer.wrap(vertices),
				GLES20.GL_STATIC_DRAW
		);
		
		BatchRenderer.uploadBuffer(
				indexBufferId, 
				GLES20.GL_ELEMENT_ARRAY_BUFFER, 
				indices.length << 1,
				ShortBuffer.wrap(indices),
				GLES20.GL_STATIC_DRAW
		);
		
		mesh.handleIds = handles;
	}
	
	public final void releaseBuffers(){
		vertices = null;
		indices = null;
	}
	
	public final Bone copy(){
		// Mesh, material, vertex and index arrays, and parent are shared with this bone; bounds,
		// boneMatrix and the animation state are copied, so each copy can move on its own.
		Bone b = new Bone();
		b.mesh = mesh;
		b.material = material;
		b.vertices = vertices;
		b.indices = indices;
		if (bounds != null){
			b.bounds = new float[6];
			GLLib.arrayCopy(bounds, 0, b.bounds, 0, 6);
		}
		
		GLLib.arrayCopy(boneMatrix, 0, b.boneMatrix, 0, 16);
		b.parent = parent;
		if (animation != null)
			b.animation = animation.copy();
		return b;
	}
	
	public final Vector3 getPosition(){
		if (localPos == null)
			localPos = new Vector3();
		
		// Elements 12 to 14 of the column-major matrix are its translation; the same Vector3 is
		// returned and overwritten on each call.
		GLLib.arrayCopy(boneMatrix, 12, localPos.values, 0, 3);
		return localPos;
	}
	
	public final void load(
			ByteOrderInputStream in, //generic data stream
			byte[] rawSrc,  //reference to the real source
			final int flags, // vertex descriptor flags 
			boolean skipVertexData,
			boolean alloc) throws IOException{//upload to GPU
		
		final boolean floatUVs 	= (flags & 1) != 0;
		final boolean shortPositions  	= (flags & 2) != 0;
		bounds 					= new float[6];  
		
		for (int i = 0; i < bounds.length; i++)
			bounds[i] = in.readFloat();
		
		CameraState desc 			= new CameraState();
		desc.positionOffset 			= 0;  

		// Reads through dataInput are counted by hand so that bytesRead stays at the stream
		// position, which the ByteBuffer.wrap calls on rawSrc rely on.
		in.bytesRead++;
		desc.positionComponents 		= in.dataInput.readByte();
		// Offsets are bytes within one vertex: position takes 4 bytes per component, color 1 byte
		// per component, and each UV component 4 bytes if flag bit 1 is set or 2 otherwise.
		desc.colorOffset 	= desc.positionOffset + (desc.positionComponents << 2);  
		
		in.bytesRead++;
		desc.colorComponents 	= in.dataInput.readByte();    
		desc.uvOffset 	= desc.colorOffset + desc.colorComponents;   
		
		in.bytesRead++;
		desc.uvComponents 	= in.dataInput.readByte();
		desc.secondUvOffset 	= desc.uvOffset + (floatUVs ? 4 : 2) * desc.uvComponents;
		
		in.bytesRead++;
		desc.secondUvComponents 	= in.dataInput.readByte();
		desc.normalOffset 	= desc.secondUvOffset + (floatUVs ? 4 : 2) * desc.secondUvComponents;
		
		in.bytesRead++;
		desc.normalComponents 	= in.dataInput.readByte();
		desc.indexSize 					= 2;
		// Addition binds before the shift, so this is the whole vertex size in bytes divided by 4.
		desc.strideFloats 					= desc.normalOffset + desc.normalComponents >> 2; 
		desc.modeFlags 					= flags;
		
		int vertexDataSize 		= in.readInt();  
		final int interleavedDataSize 	= desc.normalOffset + desc.normalComponents;    
		final int indexDataSize 		= in.readInt();
		desc.indexCount 					= indexDataSize / 2;
		
		if (skipVertexData){
			in.bytesRead += vertexDataSize;
			in.dataInput.skipBytes(vertexDataSize);
			
			in.bytesRead += indexDataSize;
			in.dataInput.skipBytes(indexDataSize);
		}else{
			// Unscaled vertex data is read in place from rawSrc at the current offset, and the
			// stream is then skipped past it.
			ByteBuffer vertexData 			= shortPositions ? null : ByteBuffer.wrap(rawSrc, in.bytesRead, vertexDataSize);
			if (shortPositions){
				// positions are stored as shorts scaled by 10; expand them to floats
				final int elements = vertexDataSize / (interleavedDataSize - 6);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream(elements * interleavedDataSize);
				DataOutputStream out = new DataOutputStream(bytes);
				byte[] buffer = new byte[(interleavedDataSize - 12)];
				for (int i = 0; i < elements; i++){
					final float x = ((float) in.readShort()) / 10.0F;
					final float y = ((float) in.readShort()) / 10.0F;
					final float z = ((float) in.readShort()) / 10.0F;
					in.read(buffer);
					out.writeFloat(x);
					out.writeFloat(y);
					out.writeFloat(z);
					out.write(buffer, 0, buffer.length);
				}
				
				byte[] result = bytes.toByteArray();
				vertexData 			= ByteBuffer.wrap(result, 0, result.length);
				
				vertexDataSize = result.length;
			}else {
				in.bytesRead += vertexDataSize;
				in.dataInput.skipBytes(vertexDataSize);
			}

			ByteBuffer indexData 			= ByteBuffer.wrap(rawSrc, in.bytesRead, indexDataSize);
			
			in.bytesRead += indexDataSize;
			in.dataInput.skipBytes(indexDataSize);
			// When positions were shorts, vertexDataSize now counts expanded bytes, so the float
			// count fits either path.
			vertices 						= new float[vertexDataSize / 4];
			vertexData.asFloatBuffer().get(vertices);
			indices 						= new short[desc.indexCount];
			indexData.asShortBuffer().get(indices);

			// indices are delta-encoded
			for (int i = 1; i < indices.length; i++)
				indices[i] += indices[i - 1];
			
			mesh 							= new GLHandle(null, desc);
			// The vertex and index arrays are kept after upload, so the bone can still be batched
			// until releaseBuffers drops them.
			if (alloc)
				uploadBuffers();
			
			material 						= new Material();
			Matrix.setIdentityM(boneMatrix, 0);
		}
	}

	public final void copyBounds(float[] store) {
		if (bounds != null)
			System.arraycopy(bounds, 0, store, 0, bounds.length);
	}
}
