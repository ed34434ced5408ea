/*
 * Pairs a pooled, green-tinted animated sprite with a PathFollower boat, both placed at the shared
 * static startPosition. The boat is turned to face LevelScreen.goalPoint, given tempo 0 and a
 * plain BaseAction, then registered in the level's activeBricks list.
 */
package com.solsatra.android.GAND.minigame;

import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.ui.state.BaseAction;
import com.solsatra.android.GAND.actor.PathFollower;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.render.SpritePool;
import com.solsatra.android.GAND.render.TransformedSprite;
import com.solsatra.gllib.math.MathUtil;

public final class BoatSprite
{
	/**
	 * Must be assigned before any BoatSprite is constructed, because the constructor reads its x
	 * and y.
	 */
	public static Point2 startPosition;
	boolean active;
	boolean visible;
	TransformedSprite sprite;
	PathFollower boat;

	static
	{
		BoatSprite.startPosition = null;
	}

	public BoatSprite(final LevelScreen levelScreen)
	{
		this.sprite = SpritePool.obtain();
		this.sprite.setSprite(SpriteLoader.getSprite(8));
		this.sprite.play(16, -1);
		this.sprite.x = BoatSprite.startPosition.x;
		this.sprite.y = BoatSprite.startPosition.y;
		this.sprite.z = 0;
		this.sprite.setTint(0, 255, 0);
		this.boat = new PathFollower(1, levelScreen);
		this.boat.setPositionXY(BoatSprite.startPosition.x, BoatSprite.startPosition.y);
		final float boatX = this.boat.getX();
		final float boatY = this.boat.getY();
		final float goalX = LevelScreen.goalPoint.x;
		final float goalY = LevelScreen.goalPoint.y;
		final float angleBetween = GeomUtil.angleBetween(boatX, boatY, goalX, goalY);
		// angleBetween gives radians, and setRotationZ receives degrees.
		this.boat.setRotationZ(angleBetween * 180.0f / MathUtil.piApprox);
		this.boat.setTempo(0);
		this.boat.changeState(new BaseAction(this.boat));
		levelScreen.activeBricks.add(this.boat);
	}

	public final void release()
	{
		// Clearing the field after returning the sprite to the pool makes repeated calls do
		// nothing. The boat stays in activeBricks.
		if (this.sprite != null)
		{
			SpritePool.release(this.sprite);
			this.sprite = null;
		}
	}
}
