/*
 * Tests whether a screen point falls inside a sprite's on-screen rectangle and, on a hit, forwards
 * tap, long press and hover to an InputState handler. hitTest reads or computes the sprite's frame
 * rect into the shared GeomUtil.tmpInts buffer and scales it by the sprite scale. It passes the
 * rect's two corners through BatchRenderer under the camera projection matrix, offsets them by the
 * sprite position and projects them to screen with the city camera. The bottom edge comes from the
 * projected width and the frame's aspect ratio. sprite and handler must be set before any event or
 * getter call.
 */
package com.solsatra.android.GAND.listener;

import com.solsatra.android.GAND.callbacks.InputState;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.BatchRenderer;

public final class ModelHitTester implements HitRegion
{
	/**
	 * Scratch for the frame rect's two corners as x,y,z triples; it is overwritten on every hit
	 * test.
	 */
	private float[] boxCoords = new float[6];
	
	/**
	 * Supplies the drawable, frame index, scale and position used by hitTest and by the position
	 * getters.
	 */
	public Sprite sprite;    
    /**
     * Both enabled and active must be true for any hit; setActive changes only active.
     */
    public boolean enabled = true;
    public boolean active = true;
   
    /**
     * Receives isPressed, isReleased or isHeld on a hit; its return value is ignored here.
     */
    public InputState handler;
    
    private boolean hitTest(int x, int y)
    {
    	if ((!enabled)||(!active)) return false;
    	
    	CameraController cam = CityManager.getInstance().cityView;
    	com.solsatra.gllib.anim.Sprite sprRender = sprite.drawable;
    	Vec3 sprPosition = sprite.getPosition();
    	
    	// A positive stored rect size means the stored rect is read; otherwise bounds are computed
    	// at unit scale, in both cases into GeomUtil.tmpInts, used below as x, y, width, height.
    	if (sprRender.getFrameRectSize(sprite.frame) > 0)
    		sprRender.readFrameRect(sprite.frame, 0, GeomUtil.tmpInts);
    	else 
    	{        	
    		// get frame rect        	       		
			sprRender.computeBounds(GeomUtil.tmpInts, sprite.frame, 0, 0, GLLib.unitScale, 
					GLLib.unitScale, 0, false);
    	}
    	
    	// scale the frame rect by the sprite scale
		for (int i = 0; i<GeomUtil.tmpInts.length ; i++)	    	
		{
			// The int elements take a float product, so each is truncated toward zero, e.g. 5
			// scaled by 1.5 is stored as 7.
			GeomUtil.tmpInts[i] *= sprite.scale;
		}
    	
		// first corner of the frame rect
		boxCoords[0] = GeomUtil.tmpInts[0];
		boxCoords[1] = GeomUtil.tmpInts[1];
		boxCoords[2] = 0;
		// opposite corner, z is always 0
		boxCoords[3] = boxCoords[0] + GeomUtil.tmpInts[2];
		boxCoords[4] = boxCoords[1] + GeomUtil.tmpInts[3];
		boxCoords[5] = 0;
		
		// The projection transform is pushed, applied to the two corners, then popped, so later
		// BatchRenderer users do not inherit it; the corners are read back from boxCoords.
		BatchRenderer.applyTransforms(cam.getProjectionMatrix());
		BatchRenderer.transformVertices(boxCoords, 0, 3, 2);
		BatchRenderer.popTransforms(1);
		
		// project back to screen
		float[] tmp = cam.project(boxCoords[0]+sprPosition.x, boxCoords[1]+sprPosition.y, 
				boxCoords[2]+sprPosition.z);
		
		// left and top are copied into locals before tmp is reassigned by the second project call.
		float left = tmp[0];
		float top = tmp[1];
		
		tmp = cam.project(boxCoords[3]+sprPosition.x, boxCoords[4]+sprPosition.y, 
				boxCoords[5]+sprPosition.z);
		
		float right = tmp[0];
		
		// to be aspect ratio ok we use x-diff as they are screen-projected
		float bottom = top + (right - left)/(GeomUtil.tmpInts[2])*(GeomUtil.tmpInts[3]);
		
		// Edges are truncated to int before the rectangle test.
		return GeomUtil.isInRect(x, y, (int)left, (int)top, (int)right, (int)bottom);    	
    }
    
    @Override
    public final void setActive(boolean isActive)
    {
        active = isActive;
    }
    
    // all position accesses go to the sprite
    @Override
    public final float getX()
    {
        // Every position getter reads the sprite's current position on each call; nothing is
        // cached.
        return sprite.getPosition().x;
    }

    @Override
    public final float getY()
    {
        return sprite.getPosition().y;
    }
    
    @Override
	public final float getZ()
	{
		return sprite.getPosition().z;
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
