package com.solsatra.android.GAND.listener;

// screenX/screenY is the touch position on screen, tileX/tileY the touched board tile

public interface HitRegion 
{
    /**
     * With isActive false, every tester shown reports no hit; enabled is left untouched.
     */
    void setActive(boolean isActive);

    // the x-pos of the region
    float getX();
    
    // the y-pos of the region
    float getY();
    
    // the z-pos of the region
    float getZ();

    /**
     * True when this region takes the touch, so it should not go on to other regions.
     */
    boolean onTap(int screenX, int screenY, int tileX, int tileY);
    
    boolean onLongPress(int screenX, int screenY, int tileX, int tileY);
    
    boolean onHover(int screenX, int screenY, int tileX, int tileY);
}
