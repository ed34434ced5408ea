/*
 * Casts a ray from a screen point through the city camera and tests it against a box around one
 * skeleton bone, forwarding hits to an InputState handler. The constructor caches the bone bounds,
 * padded by blobBuffer. hitTest turns the touch into normalized device coordinates and unprojects
 * two depths with the camera's inverse matrix. It moves both points into the skeleton's local
 * space with the inverted world matrix, then tries the six box faces through intersectsFace,
 * stopping at the first hit. The ray endpoints and scratch arrays are static, so every instance
 * shares them and hit tests must not overlap.
 */
package com.solsatra.android.GAND.listener;

import android.opengl.Matrix;

import com.solsatra.android.GAND.callbacks.InputState;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.camera.PerspectiveCamera;
import com.solsatra.gllib.camera.Skeleton;

/**
 * Touch tester for the bounding box of a skeleton bone, using a ray cast from the touch point
 *
 */
public final class QuadHitTester implements HitRegion
{
    // tmp holder for ray-origin
    private static float rayStart[] = new float[4]; 
    // tmp holder for ray-end point
    private static float rayEnd[] = new float[4];
    
    /**
     * Static scratch for the device-space point and the inverted world matrix, shared by all
     * instances.
     */
    private static float[] ndcPoint = new float[4];
    private static float[] invMatrix = new float[16];
    
    /**
     * Both enabled and active must be true for any hit; setActive changes only active.
     */
    public boolean enabled = true;
    private boolean active = true;
    
    // the given skeleton
    private Skeleton camera;
    // cached box
    private float box[] = new float[6];
    
    /**
     * Receives isPressed, isReleased or isHeld on a hit; its return value is ignored here.
     */
    public InputState handler;
     
    /**
     * Same as the four-argument constructor with no padding.
     */
    public QuadHitTester(InputState handler, Skeleton skeleton, int idx)
    {
        this(handler, skeleton, idx, 0);
    }
    
    /**
     * Caches the bounds of the given bone, grown by blobBuffer on every side.
     */
    public QuadHitTester(InputState handler, Skeleton skeleton,int idx, int blobBuffer)
    {
        this.handler = handler;
        camera = skeleton;

        // The bone bounds fill box as the min corner in 0..2 and the max corner in 3..5, which is
        // how the padding and face tests below read it.
        skeleton.getBoneBounds(box, idx);
        
        // Each min is lowered and each max raised by blobBuffer, e.g. an x range of 10..30 with a
        // buffer of 4 becomes 6..34; a negative buffer shrinks the box.
        box[0] -= blobBuffer;
        box[1] -= blobBuffer;
        box[2] -= blobBuffer;
        box[3] += blobBuffer;
        box[4] += blobBuffer;
        box[5] += blobBuffer;
    }
    
    
    /**
     * Tests whether the line through rayStart and rayEnd crosses one box face, given as a low
     * corner (xx,yy,zz) and a high corner (x,y,z) that share one coordinate.
     */
    private boolean intersectsFace(final float xx, final float yy, final float zz, final float x, final float y, final float z)
    {

        int n = -1;

        // The shared coordinate picks the face's axis, checked x first; if none matches, n stays
        // -1, every value below stays 0 and the final comparison returns true, but each call in
        // hitTest passes corners that share a coordinate.
        if (Float.compare(xx, x) == 0)
            n = 0;
        else if (Float.compare(yy, y) == 0)
            n = 1;
        else if (Float.compare(zz, z) == 0)
            n = 2;

        float plane_x = 0;
        float plane_y = 0;
        float plane_z = 0;
        
        // Ray direction in the skeleton's local space, from start to end.
        float vx = rayEnd[0] - rayStart[0];
        float vy = rayEnd[1] - rayStart[1];
        float vz = rayEnd[2] - rayStart[2];
        
        if (n == 0) 
        {
            // dd1 is how far along the direction the line meets the plane x = xx, e.g. start x 0,
            // end x 10 and xx 4 give 0.4, and y and z are taken at that fraction; it is not
            // clamped, so any point on the infinite line counts, and a zero vx yields Infinity or
            // NaN, which fails the range test.
            float d1 =  xx - rayStart[0];
            float dd1 = d1 / vx;

            plane_y = rayStart[1]+dd1*vy;
            plane_z = rayStart[2]+dd1*vz;
            plane_x = xx;
        }
        
        if (n == 1) 
        {
            float d1 =  yy - rayStart[1];
            float dd1 = d1 / vy;

            plane_x = rayStart[0] + dd1 * vx;
            plane_z = rayStart[2] + dd1 * vz;
            plane_y = yy;
        }
        
        if (n == 2) 
        {
            float d1 = zz - rayStart[2];
            float dd1 = d1 / vz;

            plane_x = rayStart[0]+dd1*vx;
            plane_y = rayStart[1]+dd1*vy;
            plane_z = zz;
        }
        
        // The two in-plane coordinates of the crossing point and the face's low and high limits on
        // those axes.
        float ld1 = 0;
        float ld2 = 0;
        float l1g = 0;
        float l2g = 0;
        float l1l = 0;
        float l2l = 0;
        
        if (n == 0) 
        {
            l1g = y;
            l2g = z; 
            l1l = yy; 
            l2l = zz; 
            
            ld1 = plane_y;
            ld2 = plane_z;
        }
        
        if (n == 1) 
        {
            l1g = x;
            l2g = z; 
            l1l = xx; 
            l2l = zz; 
            
            ld1 = plane_x;
            ld2 = plane_z;            
        }
        
        if (n == 2) 
        {
            l1g = x;
            l2g = y; 
            l1l = xx; 
            l2l = yy; 
            
            ld1 = plane_x;
            ld2 = plane_y;
        }
        
        // Both limits are inclusive, and the test needs the low corner at or below the high corner
        // on each in-plane axis.
        return ( ((ld1 <= l1g) && (ld1 >= l1l)) && ((ld2 <= l2g) && (ld2 >= l2l)));
    }

    private boolean hitTest(float reqX, float reqY)
    {
        if ((!enabled)||(!active)) 
        	return false;
        
        PerspectiveCamera cam = CityManager.getInstance().cityView;
        // Becomes true at the first face hit, which skips the remaining faces.
        boolean twoPrev = false;
        
        // Half the screen size maps pixels to device coordinates, e.g. on an 800-pixel-wide screen
        // x 600 gives 600/400 - 1 = 0.5; y is flipped so the top row gives +1.
        float hw = GLLib.getScreenWidth()/2;
        float hh = GLLib.getScreenHeight()/2;
 
        ndcPoint[0] = (reqX/hw) - 1f;
        ndcPoint[1] = 1f - (reqY/hh);
        // The first point sits at device depth 1 with w 1.
        ndcPoint[2] = 1f;
        ndcPoint[3] = 1f;
        
        // use the inverted view matrix, because we are transforming from ndc to world coordinates ! 
        // take the ray-start     	
    	Matrix.multiplyMV(rayStart, 0, cam.getInverseMatrix(), 0, ndcPoint, 0);
    	// also extract a ray-end
        ndcPoint[0] = ((reqX)/hw) - 1f;
        ndcPoint[1] = 1f - (reqY/hh);
        // x and y are the same as before; only the depth changes, to -1, so the two points span
        // the depth range along one line.
        ndcPoint[2] = -1f;
        ndcPoint[3] = 1f;
        
    	// Android's Matrix.multiplyMV writes the matrix times the device point into rayEnd.
    	Matrix.multiplyMV(rayEnd, 0, cam.getInverseMatrix(), 0, ndcPoint, 0);
    	
    	// Dividing by w turns each homogeneous result into a 3D point, e.g. (2,4,6,2) becomes
    	// (1,2,3), and w is reset to 1 for the next transform.
    	rayStart[0] = rayStart[0]/rayStart[3];
    	rayStart[1] = rayStart[1]/rayStart[3];
    	rayStart[2] = rayStart[2]/rayStart[3];
    	rayStart[3] = 1f;
    	
    	rayEnd[0] = rayEnd[0]/rayEnd[3];
    	rayEnd[1] = rayEnd[1]/rayEnd[3];
    	rayEnd[2] = rayEnd[2]/rayEnd[3];
    	rayEnd[3] = 1f;
    	
    	// move the ray into the object's local space
    	// with the inverse of its world matrix
    	
    	Matrix.invertM(invMatrix, 0, camera.getWorldMatrix(), 0);
    	// The inverse world matrix is pushed, applied to both endpoints so they share the cached
    	// box's local space, then popped.
    	BatchRenderer.applyTransforms(invMatrix);
    	BatchRenderer.transformVertices(rayStart, 0, 4, 1);
    	BatchRenderer.transformVertices(rayEnd, 0, 4, 1);
    	BatchRenderer.popTransforms(1);
    	
    	// test for intersection    		
    	twoPrev = intersectsFace(box[0], box[1],  	     box[5],
    	                       	 box[3], box[4], 	     box[5]);
    	    		
    	// Faces are tried in order: max z, min z, min x, max x, min y, max y.
    	if (!twoPrev)
    		twoPrev = intersectsFace(box[0], box[1],  	 box[2],
                               	     box[3], box[4], 	 box[2]);
    	
    	if (!twoPrev)
    		twoPrev = intersectsFace(box[0], box[1], box[2],
                                     box[0], box[4], box[5]);
    	
    	if (!twoPrev)
    		twoPrev = intersectsFace(box[3], box[1], box[2],
                                     box[3], box[4], box[5]);
    	
    	if (!twoPrev)
    		twoPrev = intersectsFace(box[0], box[1], box[2],
                                     box[3], box[1], box[5]);
    	
    	if (!twoPrev)
    		twoPrev = intersectsFace(box[0], box[4], box[2],
                                     box[3], box[4], box[5]);
    	        
    	return twoPrev;
    }
    
    @Override
    public final void setActive(boolean isActive)
    {
        active = isActive;
    }
    
    @Override
    public final float getX()
    {
        // Position comes from the skeleton's translation, not from the cached box.
        return camera.translation.values[0];
    }

    @Override
    public final float getY()
    {
        return camera.translation.values[1];
    }
    
    @Override
	public final float getZ()
	{
		return camera.translation.values[2];
	}

	@Override
    public final boolean onTap(int screenX, int screenY, int tileX, int tileY)
    {
        // A tap that hits calls isPressed; the tile coordinates are not used by this tester.
        if (hitTest(screenX, screenY))
        {
            handler.isPressed();
            return true;
        }
        return false;
    }

	@Override
	public final boolean onLongPress(int screenX, int screenY, int tileX, int tileY) 
	{
		// A long press that hits calls isReleased.
		if (hitTest(screenX, screenY))
		{
			handler.isReleased();
			return true;
		}
		
		return false;
	}
	
	@Override
	public final boolean onHover(int screenX, int screenY, int tileX, int tileY)
	{
		// A hover that hits calls isHeld.
		if (hitTest(screenX, screenY))
		{
			handler.isHeld();
			return true;
		}
		
		return false;
	}
}
