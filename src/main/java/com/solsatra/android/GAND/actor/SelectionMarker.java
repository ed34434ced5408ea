/*
 * A moving piece that can carry two extra sprites. A pooled highlight sprite follows bone 1 of the
 * main node, and a marker sprite sits just above the piece's position. setHighlighted and
 * showMarker create or release these sprites, and select repositions them each frame. updateEntity
 * submits the marker to render layer 106 while the piece is visible and not onTrack. setActive
 * re-applies the highlight whenever visibility changes.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.SpritePool;
import com.solsatra.android.GAND.render.TransformedSprite;
import com.solsatra.gllib.math.Vector3;

public class SelectionMarker extends MovingPiece
{
	public boolean isActive;
	public boolean isLocked;

	public int colorIndex = -1;

	private boolean highlighted;

	private TransformedSprite highlightSprite;

	private TransformedSprite markerSprite;

	public SelectionMarker(GameWorld world)
	{
		super(world);
	}

	/**
	 * The highlight sprite exists only when it is requested while the piece is visible; otherwise
	 * any held sprite is reset and returned to the pool. highlighted keeps the requested value
	 * either way, so a request made while hidden is remembered.
	 */
	public final void setHighlighted(boolean bVisible)
	{
		if (bVisible && visible == true)
		{
			// A held sprite is reused, so repeated calls restart animation 25 with loop count -1
			// instead of obtaining another.
			if (highlightSprite == null)
				highlightSprite = SpritePool.obtain();
			TransformedSprite spr = highlightSprite;
			spr.setSprite(SpriteLoader.getSprite(7));
			spr.play(25, -1);
		}
		else
		{
			if (highlightSprite != null)
			{
				highlightSprite.reset();
				SpritePool.release(highlightSprite);
				highlightSprite = null;
			}
		}
		highlighted = bVisible;
	}

	@Override
	public final void setActive(boolean bVisible)
	{
		// Only a real change of visibility is acted on.
		if (bVisible != visible)
		{
			super.setActive(bVisible);
			if (highlighted)
			{
				// Passing the new visibility creates or frees the highlight sprite. The flag is
				// then forced back to true, so the request survives a hide and returns on the next
				// show.
				setHighlighted(bVisible);
				highlighted = true;
			}
		}
	}

	@Override
	public void select(int time)
	{
		super.select(time);
		TransformedSprite sprite;
		if (this.highlightSprite != null)
		{
			sprite = highlightSprite;
			// The highlight follows bone 1's offset, truncated to ints.
			Vector3 position = mainLayer.node.getBoneOffset(1);
			int x = (int)position.values[0];
			int y = (int)position.values[1];
			int z = (int)position.values[2];
			sprite.x = x;
			sprite.y = y;
			sprite.z = z;
		}

		if (this.markerSprite != null)
		{
			sprite = markerSprite;
			int x = (int)getX();
			int y = (int)getY();
			// The marker sits 3 units above the piece in z; only the marker is animated here,
			// through update(time).
			int z = (int)getZ() + 3;
			sprite.x = x;
			sprite.y = y;
			sprite.z = z;

			sprite.update(time);
		}
	}

	/**
	 * On show, an existing marker is reset and reused; otherwise a new one is created without the
	 * pool. On hide, the marker is reset and dropped.
	 */
	public final void showMarker(boolean bVisible, int spriteId, int animId, int scale, int loops)
	{
		if (bVisible)
		{
			if (this.markerSprite == null)
				this.markerSprite = new TransformedSprite();
			else
				this.markerSprite.reset();
			TransformedSprite sprite = this.markerSprite;
			sprite.setSprite(SpriteLoader.getSprite(spriteId));
			sprite.play(animId, loops);
			sprite.scaleX = scale;
			sprite.scaleY = scale;

			// Animation 8 is not tinted.
			if (animId != 8)
			{
				// colorIndex values 0 to 3 pick fixed tints; any other value, including the
				// default -1, gets the fallback tint.
				switch (this.colorIndex)
				{
				case 0:
					sprite.setTint(0, 255, 255);
					break;
				case 1:
					sprite.setTint(255, 255, 0);
					break;
				case 2:
					sprite.setTint(255, 75, 0);
					break;
				case 3:
					sprite.setTint(62, 228, 3);
					break;
				default:
					sprite.setTint(50, 255, 255);
					break;
				}
			}
		}
		else
		{
			if (this.markerSprite != null)
			{
				this.markerSprite.reset();
				this.markerSprite = null;
			}
		}
	}

	@Override
	public void updateEntity()
	{
		super.updateEntity();

		drawMarker();
	}

	public final void refreshMarker(int spriteId, int animId, int scale, int loops)
	{
		// Does nothing unless a marker is already shown; the marker is then rebuilt with the given
		// sprite, animation 33, scale 1 and one loop.
		if (markerSprite != null)
		{
			hideMarker();
			showMarker(true, spriteId, 33, 1, 1);
		}
	}

	public final void hideMarker()
	{
		showMarker(false, -1, -1, -1, -1);
	}

	public final void drawMarker()
	{
		if (this.markerSprite != null)
		{
			// Hidden pieces and pieces on track keep their marker but skip drawing it.
			if (this.visible == true && onTrack == false)
				RenderLayers.addDrawable(this.markerSprite, 106);
		}
	}

	@Override
	public final int getLastIndex()
	{
		// Entity 23 maps colorIndex 0 to 784 and 2 to 785; every other case falls through to the
		// superclass.
		switch (entityId)
		{
		case 23:
			switch (colorIndex)
			{
			case 0:
				return 784;
			case 2:
				return 785;
			}
			break;
		}
		return super.getLastIndex();
	}
}
