/*
 * Draws a debug view of the current city's tile map in two passes over every tile with a
 * non-negative coords[5]. The first pass outlines each visible tile as a diamond with a cross,
 * coloured by ownership and state. The second pass writes each tile's "(x;y)" label at its screen
 * point. In tutorial mode it also counts the green and yellow tiles into TileMap.spareA and
 * spareB.
 */
package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.scene.ButtonState;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.camera.BatchRenderer;

/**
 * Debug grid overlay that renders isometric diamond shapes for each tile on the board.
 */
public final class GridOverlayRenderer implements Drawable
{
	@Override
	public final void draw()
	{
		TileMap map = CityManager.getInstance().currentCity.tileMap;
		
		if (GameConfig.tutorialEnabled)
		{
			// The counters are zeroed on every draw, so they hold counts for the current frame
			// only.
			TileMap.spareA = 0;
			TileMap.spareB = 0;
		}
		
		for (int i = 0; i < map.width; i++)
		{
			for (int j = 0; j < map.height; j++)
			{
				if (map.tiles[i][j].coords[5] >= 0)
				{
					BoardTile tile = map.tiles[i][j];
					
					BatchRenderer.setDepthOffset(tile.coords[5] + 0.2f);
					
					// The visibility test comes before colouring, so only on-screen tiles are
					// counted.
					if (!CityManager.getInstance().cityView.isPointVisible(tile.coords[2], tile.coords[3], 0))
					{
						BatchRenderer.setDepthOffset(0);
						continue;
					}
					
					// The first matching rule sets the colour: no owner or a ButtonState owner
					// gives red, no state flags gives green, bit 0x10 gives yellow, a disabled
					// tile gives black, and an enabled tile gives red when occupied or burning,
					// otherwise white.
					if (tile.owner == null || tile.owner.getCurrentState() instanceof ButtonState)
					{
						BatchRenderer.setColorRgb(0xFFFF0000);
					}
					else if (tile.hasNoStateFlags())
					{
						if (GameConfig.tutorialEnabled)
						{
							TileMap.spareA++;
						}
						BatchRenderer.setColorRgb(0xFF40FF40);
					}
					else if ((tile.state & 0x10) != 0)
					{
						if (GameConfig.tutorialEnabled)
						{
							TileMap.spareB++;
						}
						BatchRenderer.setColorRgb(0xFFFFFF00);
					}
					else
					{
						if (tile.isEnabled())
						{
							if (tile.getOccupant(0) != null || tile.isBurning())
							{
								BatchRenderer.setColorRgb(0xFFFF0000);
							}
							else
							{
								BatchRenderer.setColorRgb(0xFFFFFFFF);
							}
						}
						else
						{
							BatchRenderer.setColorRgb(0xFF000000);
						}
					}
					
					// The diamond has a half-extent of 64 and the cross a half-length of 32; for
					// px=100, py=200 the corners are (36,200), (100,136), (164,200) and (100,264).
					int px = tile.coords[2];
					int py = tile.coords[3];
					BatchRenderer.drawLine(px - 64, py, px, py - 64);
					BatchRenderer.drawLine(px, py - 64, px + 64, py);
					BatchRenderer.drawLine(px + 64, py, px, py + 64);
					BatchRenderer.drawLine(px, py + 64, px - 64, py);
					BatchRenderer.drawLine(px, py - 32, px, py + 32);
					BatchRenderer.drawLine(px - 32, py, px + 32, py);
					
					BatchRenderer.setDepthOffset(0);
				}
			}
		}
		
		for (int i = 0; i < map.width; i++)
		{
			for (int j = 0; j < map.height; j++)
			{
				if (map.tiles[i][j].coords[5] >= 0)
				{
					BoardTile tile = map.tiles[i][j];
					// The labels use the same depth offset as the tile's outline, coords[5] plus
					// 0.2.
					BatchRenderer.setDepthOffset(tile.coords[5] + 0.2f);
					
					if (CityManager.getInstance().cityView.isPointVisible(tile.coords[2], tile.coords[3], 0))
					{
						FontManager.getSecondaryFontSprite().drawText("(" + tile.coords[0] + ";" + tile.coords[1] + ")",
								tile.coords[2], tile.coords[3], 0x03);
						BatchRenderer.setDepthOffset(0);
					}
				}
			}
		}
	}
}
