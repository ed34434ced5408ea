/*
 * Draws a sprite model and, when renderTo gets a non-negative bone index, also a copied model
 * through a shared camera transform. renderTo must run before draw, since it picks the index,
 * makes the copy and reads bone bounds. draw applies selection, tint, alpha and an optional
 * material to the copy only for the duration of the draw, then undoes each in reverse order.
 */
package com.solsatra.android.GAND.screen;

import android.opengl.GLES20;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.camera.OrthoCamera;
import com.solsatra.gllib.camera.Skeleton;

public final class EffectWidget extends SpriteView
{
	private Skeleton buffer;
	private int bufferIndex;
	private float[] transform = new float[6];
	Material effect;
	/**
	 * Tint channels default to 0xFF, the same value draw writes back after tinting.
	 */
	boolean tintEnabled;
	int tintRed;
	int tintGreen;
	int tintBlue;
	
	//--------------------------------------------------------------------------------------------------
	public EffectWidget(int technique, short[] data)
	{
		super(technique, data);
		tintEnabled = false;
		tintBlue = tintGreen = tintRed = 0xFF;
	}
	
	//--------------------------------------------------------------------------------------------------
	public final void renderTo(Skeleton source, boolean flipped, int boneIndex)
	{
		this.flagA = flipped;
		bufferIndex = boneIndex;
		// A negative index skips the copy, so draw only tints and draws the base model.
		if (bufferIndex < 0)
		{
			setModelObject(source);
			return;
		}
		setModel(14, bufferIndex);
		// The copy is taken from whatever model holds right after setModel(14, bufferIndex),
		// before setModelObject(source) runs.
		buffer = model.copy();
		buffer.getBoneBounds(transform, bufferIndex);
		setModelObject(source);
		this.needsRefresh = false;
		this.clearDepth = true;
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public final boolean draw(float x, float y)
	{
		if (bufferIndex >= 0)
		{
			OrthoCamera oldCam = CityManager.getInstance().renderer;
			BatchRenderer.setCamera(getSharedTransform());
			if (this.clearDepth)
				GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
			if (isSelected())
				ModelCache.setPartFlag(buffer, true);
			if (tintEnabled)
				ModelCache.setPartState(buffer, tintRed, tintGreen, tintBlue);
			if (getAlpha() < 0xFF)
				ModelCache.setAlpha(buffer, getAlpha());
			// The current material is saved so the bone carries effect only for this draw and gets
			// its own material back afterwards.
			Material oldEffect = buffer.bones[bufferIndex].material;
			if (effect != null)
				ModelCache.attachPart(buffer, effect, bufferIndex);
			drawModel(buffer, bufferIndex, x, y);
			if (effect != null)
				ModelCache.attachPart(buffer, oldEffect, bufferIndex);
			if (getAlpha() < 0xFF)
				ModelCache.setAlpha(buffer, 0xFF);
			if (tintEnabled)
				ModelCache.setPartState(buffer, 0xFF, 0xFF, 0xFF);
			if ((isSelected()))
				ModelCache.setPartFlag(buffer, false);
			BatchRenderer.setCamera(oldCam);
		}
		// The base model is tinted only around super.draw and reset to 0xFF afterwards.
		if (tintEnabled)
			ModelCache.setPartState(model, tintRed, tintGreen, tintBlue);
		boolean value = super.draw(x, y);
		if (tintEnabled)
			ModelCache.setPartState(model, 0xFF, 0xFF, 0xFF);
		return value;
	}
}
