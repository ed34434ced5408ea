/*
 * Tests a board tile coordinate against a list of BoardTiles and forwards tap, long press and
 * hover hits to an InputState handler, returning the handler's result. A min/max rectangle of tile
 * coordinates, rebuilt by updateBounds, rejects far points before a linear scan of the list.
 * setTiles and removeTiles rebuild that rectangle themselves. Screen coordinates are ignored; only
 * tileX and tileY are tested.
 */
package com.solsatra.android.GAND.listener;

import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.callbacks.InputState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *  Hit tester for board tiles
 */

public class TileHitTester implements HitRegion
{
    /**
     * Public, so adding to it directly leaves the min/max rectangle stale until updateBounds is
     * called.
     */
    public List<BoardTile> tiles;
    public boolean enabled = true;
    private boolean active = true;
    
    /**
     * All start at 0, so until updateBounds runs only tile (0,0) passes the prefilter.
     */
    private int minX, minY, maxX, maxY; 
    
    public InputState handler;
    
    public TileHitTester(InputState handler)
    {
        this.handler = handler;
        tiles = new ArrayList<BoardTile>();
    }

    private boolean contains(int x, int y)
    {
        if ((tiles == null)||(!enabled)||(!active)) return false;
        
        // The inclusive bounding rectangle rejects most misses before the list scan.
        if( (x < minX) || (x > maxX) || (y < minY) || (y > maxY) )
            return false;
        
        int cnt = tiles.size();
        BoardTile tile;
        
        for (int i = 0 ; i < cnt ; i++)
        {
            tile = tiles.get(i);
            // Null entries are skipped; a tile matches on coords[0] and coords[1].
            if (tile != null)
                if ((tile.coords[0] == x) && (tile.coords[1] == y))
                    return true;
        }
        return false;
    }
    
    public final void setTiles(BoardTile[] t)
    {
        // The array's elements are copied into a new list, so later writes to the array do not
        // change the tested tiles.
        tiles = new ArrayList<BoardTile>(Arrays.asList(t));
        updateBounds();
    }
    
    public final void removeTiles(BoardTile[] t)
    {
        List<BoardTile> al = Arrays.asList(t);
        // removeAll drops every list element equal to one in the array.
        tiles.removeAll(al);
        updateBounds();
    }
    
    @Override
    public final void setActive(boolean isActive)
    {
        active = isActive;
    }
    
    @Override
    public float getX()
    {
        // Uses coords[2] of the first tile; an empty or null list gives -1.
        if((tiles != null)&&(tiles.size() != 0))
            // return the x ord of first tile
            return (float)tiles.get(0).coords[2];
        return -1f;
    }

    @Override
    public float getY()
    {
        if((tiles != null)&&(tiles.size() != 0))
            // return the y ord of first tile
            return (float)tiles.get(0).coords[3];
        return -1f;
    }
    
    @Override
	public final float getZ()
	{
		// Always 0 for tile regions.
		return 0;
	}

	@Override
    public final boolean onTap(int screenX, int screenY, int tileX, int tileY)
    {
        if (contains(tileX, tileY))
        {
            // Returns the handler's result, so a hit the handler declines reports false.
            return handler.isPressed();
        }
        return false;
    }

	@Override
	public final boolean onLongPress(int screenX, int screenY, int tileX, int tileY) 
	{
		if (contains(tileX, tileY))
		{
			return handler.isReleased();
		}
		
		return false;
	}
	
	@Override
	public final boolean onHover(int screenX, int screenY, int tileX, int tileY)
	{
		if (contains(tileX, tileY))
		{
			return handler.isHeld();
		}
		
		return false;
	}
	
    // when tiles are added/removed the bounds should be updated
    public void updateBounds()
    {
        // Mins start at Integer.MAX_VALUE and maxes at 0, so an empty list rejects every point,
        // and with only negative coordinates the maxes stay 0; e.g. tiles at (3,5) and (7,2) give
        // x 3..7 and y 2..5.
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;

        maxX = 0;
        maxY = 0;
        
        BoardTile tile;
        short x, y;
        for (int i = tiles.size()-1 ; i >= 0  ; i--)
        {
            tile = tiles.get(i);
            if (tile == null) continue;
            x = tile.coords[0];
            y = tile.coords[1];
            
            if(minX > x) minX = x;
            if(maxX < x) maxX = x;
            
            if(minY > y) minY = y; 
            if(maxY < y) maxY = y;
                        
        }
    }
}
