/*
 * Keeps a camera position and scale, a dirty flag, and a set of matrices that only an override of
 * update() can fill, since update here does nothing. getMatrix and getInverseMatrix call update
 * before returning a matrix, and project uses the view-projection matrix to map a world point to
 * screen coordinates. Every setter sets dirty; restorePosition brings back only the position
 * stored by savePosition, not the scale.
 */
package com.solsatra.gllib.camera;

import android.opengl.Matrix;

public abstract class Camera {
	public float posX;
	public float posY;
	public float posZ;
	
	public float scale = 1.0F;
	
	private float savedPosX;
	private float savedPosY;
	private float savedPosZ;
	protected float aspectRatio;
	protected float nearPlane;
	protected float viewWidth;
	protected float viewHeight;
	protected float visibleWidth;
	protected float visibleHeight;
	protected float farPlane;
	
    protected float[] projectionMatrix = new float[16];
    protected float[] viewMatrix = new float[16];
    protected float[] viewProjectionMatrix = new float[16];
    protected float[] altViewProjectionMatrix = new float[16];
    protected float[] inverseMatrix = new float[16];
    
    protected float[] ndcPoint = new float[4];
    protected float[] rayStart = new float[4];
    protected float[] rayEnd = new float[4];
    
    protected boolean dirty = true;
	
	public final void invalidate(){
		dirty = true;
	}
	
	public final float getPosX(){
		return posX;
	}
	
	public final float getPosY(){
		return posY;
	}
	
	public final float getPosZ(){
		return posZ;
	}
	
	public final float[] getMatrix(){
		update();
		
		// While BatchRenderer has a render target, the alternate view-projection matrix is
		// returned instead.
		return BatchRenderer.renderTarget == null ?
				viewProjectionMatrix :
				altViewProjectionMatrix;
	}
	
	public final float[] getInverseMatrix(){
		update();
		return inverseMatrix;
	}
	
	public void update(){}
	
	public float[] getProjectionMatrix(){
		return null;
	}
	
	public final float getScale(){
		return scale;
	}
	
	public void savePosition(){
		savedPosX = posX;
		savedPosY = posY;
		savedPosZ = posZ;
	}
	
	public void restorePosition(){
		posX = savedPosX;
		posY = savedPosY;
		posZ = savedPosZ;
		
		dirty = true;
	}
	
	public void setScale(float s){
		scale = s;
		dirty = true;
	}
	
	public void setPosX(float x){
		posX = x;
		dirty = true;
	}
	
	public void setPosY(float y){
		posY = y;
		dirty = true;
	}
	
	public void setPosZ(float z){
		posZ = z;
		dirty = true;
	}
	
	// Projects a world point to screen coordinates
	public final float[] project(float x, float y, float z){
		if (dirty)
			update();
		
		ndcPoint[0] = x;
		ndcPoint[1] = y;
		ndcPoint[2] = z;
		ndcPoint[3] = 1.0F;
		
		Matrix.multiplyMV(rayStart, 0, viewProjectionMatrix, 0, ndcPoint, 0);
		// Only x and y are divided by w; the returned array is rayStart itself and is overwritten
		// by the next call.
		rayStart[0] /= rayStart[3];
		rayStart[1] /= rayStart[3];
		
		// x values of -1, 0 and 1 map to 0, viewWidth and twice viewWidth; y is flipped, so 1 maps
		// to 0.
		rayStart[0] = (rayStart[0] + 1.0F) * viewWidth;
		rayStart[1] = (1.0F - rayStart[1]) * viewHeight;
		return rayStart;
	}
}
