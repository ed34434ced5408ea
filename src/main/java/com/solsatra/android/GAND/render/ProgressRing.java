/*
 * Draws a circular progress meter around a point in the city view and reports to the owner's host
 * stage when progress reaches its full or empty limit. increaseProgress and decreaseProgress
 * change progressValue, select turns it into an integer percent, and draw renders the ring from
 * that percent. When color blending is on, the arc colour moves from startColor to targetColor as
 * progress grows. startTween fades in a white overlay whose alpha rises from 0 to 255 and which
 * disappears when the tween completes.
 */
package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.callbacks.Selector;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.TweenListener;
import com.solsatra.gllib.camera.BatchRenderer;

/**
 * Circular progress ring renderer -- shows a filling arc with optional
 * color blend and a tween-based opacity fade.
 */
public final class ProgressRing implements Drawable, Selector, TweenListener
{
	private float centerX;
	private float centerY;
	private float centerZ;
	public int progressValue;
	public int progressMax;
	/**
	 * Whole percent from 0 to 100, refreshed only by select, so draw shows the value from the last
	 * select.
	 */
	public int progressPercent;
	private int colorR = 255;
	private int colorG = 255;
	private int colorB = 255;
	private int radius;
	private GameEntity owner;
	public int[] startColor;
	public int[] targetColor;
	public boolean useColorBlend;
	public int blendSteps;
	Tween activeTween;
	float[] tweenValue;
	float scale = 1f;
	public boolean clockwise = true;
	public int startAngle = 90;
	
	public ProgressRing(int radius, GameEntity entity)
	{
		// A single-element array that the tween writes into and draw reads as the overlay alpha.
		this.tweenValue = new float[] {255};
		this.useColorBlend = false;
		this.blendSteps = 100;
		this.radius = radius;
		this.owner = entity;
	}
	
	/**
	 * Linear blend of one channel, reaching the target at blendSteps percent. With start 255,
	 * target 0, blendSteps 100 and 40%: diff=40*255/100=102, giving 153. startColor and
	 * targetColor must both be set first.
	 */
	private int interpolateColor(int channel)
	{
		int result;
		
		if (this.blendSteps <= this.progressPercent)
		{
			result = this.targetColor[channel];
		}
		else if (this.startColor[channel] > this.targetColor[channel])
		{
			int diff = this.progressPercent * (this.startColor[channel] - this.targetColor[channel]) / this.blendSteps;
			result = this.startColor[channel] - diff;
		}
		else
		{
			int diff = this.progressPercent * (this.targetColor[channel] - this.startColor[channel]) / this.blendSteps;
			result = this.startColor[channel] + diff;
		}
		
		return result;
	}
	
	@Override
	public void select(int elapsed)
	{
		// Integer division rounds down, so 37 of 120 gives 30; progressMax must be nonzero.
		this.progressPercent = this.progressValue * 100 / this.progressMax;
	}
	
	public void setPosition(float x, float y, float z)
	{
		this.centerX = x;
		this.centerY = y;
		this.centerZ = z;
	}
	
	@Override
	public void onComplete(Tween tween)
	{
		// Only the current tween clears the field, so a tween stopped in startTween cannot wipe
		// out its replacement.
		if (this.activeTween == tween)
		{
			this.activeTween = null;
		}
	}
	
	public void increaseProgress(int amount)
	{
		// The guard makes the host stage hear about it only once, on the step that reaches
		// progressMax; later calls while full do nothing.
		if (this.progressValue < this.progressMax)
		{
			this.progressValue += amount;
			
			if (this.progressValue > this.progressMax)
			{
				this.progressValue = this.progressMax;
			}
			
			if (this.progressValue == this.progressMax)
			{
				GameEntity entity = this.owner;
				GameStage stage = entity.getHost();
				
				if (stage != null)
				{
					stage.onElementRemoved(entity);
				}
			}
		}
	}
	
	public void startTween(int duration)
	{
		if (this.activeTween != null)
		{
			// Any running tween is stopped before a new one starts, so at most one drives
			// tweenValue.
			this.activeTween.running = false;
			this.activeTween = null;
		}
		
		float[] from = this.tweenValue;
		float alpha = 0f;
		from[0] = alpha;
		Tween tween = GeomUtil.startTweenArrays(from, new float[] {255}, 0, duration, alpha, this);
		this.activeTween = tween;
	}
	
	public void decreaseProgress(int amount)
	{
		if (this.progressValue > 0)
		{
			this.progressValue -= amount;
			
			if (this.progressValue <= 0)
			{
				this.progressValue = 0;
			}
			
			// As with increaseProgress, onLeave is called only on the step that reaches 0.
			if (this.progressValue == 0)
			{
				GameEntity entity = this.owner;
				GameStage stage = entity.getHost();
				
				if (stage != null)
				{
					stage.onLeave();
				}
			}
		}
	}
	
	public void setTrackColor(int r, int g, int b)
	{
		this.colorR = r;
		this.colorG = g;
		this.colorB = b;
	}
	
	public void setTargetColor(int r, int g, int b)
	{
		if (this.targetColor == null)
		{
			this.targetColor = new int[3];
		}
		
		this.targetColor[0] = r;
		this.targetColor[1] = g;
		this.targetColor[2] = b;
	}
	
	@Override
	public void draw()
	{
		BatchRenderer.addTranslate(this.centerX, this.centerY, this.centerZ);
		float[] matrix = CityManager.getInstance().cityView.getProjectionMatrix();
		BatchRenderer.applyTransforms(matrix);
		
		// The ellipse box is (radius+40)*scale on each side and is offset by half of that, so it
		// is centred on the translated origin. For radius 60 and scale 1 it spans -50 to 50.
		float outerDiameter = (this.radius + 40) * this.scale;
		float arcWidth = outerDiameter / 2.0f;
		float arcHeight = (this.radius + 40) * this.scale / 2.0f;
		
		// Draw background ring with alpha 120
		BatchRenderer.setColor(255, 255, 255, 120);
		BatchRenderer.fillArc(-arcWidth, -arcHeight, (this.radius + 40) * this.scale,
				(this.radius + 40) * this.scale, 90, 360);
		
		// Draw progress arc
		int sweepAngle = this.progressPercent * 360 / 100;
		
		// The blend overwrites the colour set by setTrackColor on every draw.
		if (this.useColorBlend)
		{
			this.colorR = interpolateColor(0);
			this.colorG = interpolateColor(1);
			this.colorB = interpolateColor(2);
		}
		
		BatchRenderer.setColor(this.colorR, this.colorG, this.colorB, 255);
		int arcSweep = 0;
		
		if (this.clockwise)
		{
			// At 25% the sweep is 90, so the arc starts at 90-90=0 and spans 91 degrees. At 0% it
			// still draws a 1-degree sliver.
			arcSweep = sweepAngle + 1;
			BatchRenderer.fillArc(-arcWidth, -arcHeight, (this.radius + 40) * this.scale,
					(this.radius + 40) * this.scale, this.startAngle + (-sweepAngle), arcSweep);
		}
		else
		{
			// Counter-clockwise mode fills the rest of the circle: at 25% it starts at 180 and
			// spans 270 degrees.
			arcSweep = 360 - sweepAngle;
			BatchRenderer.fillArc(-arcWidth, -arcHeight, (this.radius + 40) * this.scale,
					(this.radius + 40) * this.scale, this.startAngle + sweepAngle, arcSweep);
		}
		
		// Draw tween overlay if active
		if (this.activeTween != null)
		{
			// While the tween runs, a full white disc is drawn over the ring, with its alpha
			// rising from 0 to 255.
			BatchRenderer.setColor(255, 255, 255, (int) this.tweenValue[0]);
			BatchRenderer.fillArc(-arcWidth, -arcHeight, (this.radius + 40) * this.scale,
					(this.radius + 40) * this.scale, 90, 360);
		}
		
		// Pops the translation and the projection pushed at the start of draw.
		BatchRenderer.popTransforms(2);
	}
	
	public void setStartColor(int r, int g, int b)
	{
		if (this.startColor == null)
		{
			this.startColor = new int[3];
		}
		
		this.startColor[0] = r;
		this.startColor[1] = g;
		this.startColor[2] = b;
	}
	
	public float getProgressPercent()
	{
		// Unlike progressPercent, this is computed each time in floating point and is not rounded
		// down.
		return (this.progressValue * 100.0f) / this.progressMax;
	}
}
