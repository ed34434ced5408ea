/*
 * Tests a screen point against two Triangle2D shapes and forwards tap, long press and hover hits
 * to an InputState handler. Hits depend only on the shapes, while the position getters read the
 * separate bounds array, which must be assigned before getX, getY or getZ is called.
 */
package com.solsatra.android.GAND.listener;

import com.solsatra.android.GAND.callbacks.InputState;
import com.solsatra.gllib.math.Triangle2D;

/**
 * Touch tester for a pair of screen areas
 */

public final class RectPairHitTester implements HitRegion
{
    /**
     * Read as a first point x,y,z at 0..2 and a second point x,y at 3..4; it starts null and is
     * assigned from outside.
     */
    public float[] bounds;

    public boolean enabled = true;
    public boolean active = true;

    public InputState handler;
    
    /**
     * Zero-filled placeholders until setBoxes supplies real shapes.
     */
    private Triangle2D boxA = new Triangle2D(0, 0, 0, 0, 0, 0);
    private Triangle2D boxB = new Triangle2D(0, 0, 0, 0, 0, 0);
    
    public RectPairHitTester(InputState handler)
    {
        this.handler = handler;
    }

    private boolean hitTest(int x, int y)
    {
        if ((!enabled)||(!active)) 
        	return false;
                
        // A is tried before B; a point inside either one counts as a hit.
        if(boxA.containsPoint(x, y))
        {
            return true;
        }
        if(boxB.containsPoint(x, y))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Stores the given references, so later changes to those triangles change what hits.
     */
    public final void setBoxes(Triangle2D boxA, Triangle2D boxB)
    {
        this.boxA = boxA;
        this.boxB = boxB;
    }

    @Override
    public final void setActive(boolean isActive)
    {
        active = isActive;
    }

    @Override
    public final float getX()
    {
        final float x1 = bounds[0];
        final float x2 = bounds[3];
        // Returns the larger of the two x values, e.g. 12 and 30 give 30.
        return x1 > x2 ? x1 : x2;
    }

    @Override
    public final float getY()
    {
        final float y1 = bounds[1];
        final float y2 = bounds[4];
        return y1 > y2 ? y1 : y2;
    }
    
    @Override
	public final float getZ()
	{
		// z comes from the first point only.
		return bounds[2];
	}

	@Override
    public final boolean onTap(int screenX, int screenY, int tileX, int tileY)
    {
        if (hitTest(screenX, screenY))
        {
            // A tap that hits calls isPressed, ignoring the handler's result; tile coordinates are
            // unused.
            handler.isPressed();
            return true;
        }
        return false;
    }

	@Override
	public final boolean onLongPress(int screenX, int screenY, int tileX, int tileY) 
	{
		if (hitTest(screenX, screenY))
		{
			// A long press that hits calls isReleased.
			handler.isReleased();
			return true;
		}
		
		return false;
	}
	
	@Override
	public final boolean onHover(int screenX, int screenY, int tileX, int tileY)
	{
		if (hitTest(screenX, screenY))
		{
			// A hover that hits calls isHeld.
			handler.isHeld();
			return true;
		}
		
		return false;
	}
}
