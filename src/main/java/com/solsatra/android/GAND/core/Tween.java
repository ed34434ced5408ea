package com.solsatra.android.GAND.core;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Animates a Vec3, Vec2 or float[1] target from the value it holds at init toward an end value. It
 * runs over duration after waiting delay, advanced by update(deltaTime).
 */
public final class Tween {
	public boolean paused;
	
	// 0 = no value
	// 1 = Vec3
	// 2 = Vec2
	// 3 = float[1]
	private int targetType;
	
	/**
	 * Tweens to start when this one ends. Each is handed to GeomUtil.addEffect once, then removed
	 * from this list.
	 */
	private ArrayList<Tween> chained;
	
	// The time for the tween to last
	private float duration;
	
	// The time that the tween needs to wait for
	// before starting the actual processing
	private float delay;
	
	// The time that the tween has been running for
	public float elapsed;
	
	// Deltas for X and Y between the end and start values
	// deltaX[0] = Delta x
	// deltaY[0] = Delta y
	private float deltaX[] = {1.0f, 1.0f};
	private float deltaY[] = {1.0f, 1.0f};
	/**
	 * Kept equal to duration * duration by computeDeltas, which init runs only for easings 1 to 3.
	 * Those are the easings whose easeInQuad divides by it.
	 */
	private float durationSquared = 1.0f;
	
	// Coefficients of t, t^2, t^3, t^4 and t^5 for the
	// polynomial easing function
	private float[] elasticCoefficients = {15, -67, 126, -106, 33};
	
	// The start and end values involved in the tweening
	// startValues[0] / startValues[1] = x start / end
	// startValues[2] / startValues[3] = y start / end
	// startValues[4] / startValues[5] = z start / end
	private float startValues[] = new float[6];
	
	// The interpolated values for the current position
	// in the motion
	// currentValues[0] = interpolated x
	// currentValues[1] = interpolated y
	// currentValues[2] = interpolated z
	private float currentValues[] = new float[3];
	
	// The count of times the tween needs to be looped
	private int repeatCount = 1;
	
	/**
	 * When true, restart swaps start and end so each repeat runs in the opposite direction.
	 */
	private boolean yoyo = false;
	
	/**
	 * Counts completed runs; the tween ends once this reaches repeatCount, and a repeatCount of -1
	 * never ends.
	 */
	private int repeatsDone = 0;
	
	// Object to be modified
	Object target;
	
	// Start and end values of the tween
	private Object startValue = null;
	/**
	 * With reuseEnd this is the caller's own object, so later changes to it move the destination;
	 * otherwise it is a private copy.
	 */
	private Object endValue = null;
	private boolean relative = false;
	
	private int unusedCounter = 0;
	
	public boolean running = false;
	
	// Easing function
	private int easingType = 0;
	
	// Called when the tween is complete
	private TweenListener listener;
	
	/**
	 * Linear easing, no delay and no listener.
	 */
	public Tween(Object target, Object value, int valueType, float duration)
	{
		this(target, value, valueType, 0, duration);
	}
	
	private Tween(Object target, Object value, int valueType, int easing, float duration)
	{
		this(target, value, valueType, 0, duration, 0.0f);
	}
	
	private Tween(Object target, Object value, int valueType, int easing, float duration, float delay)
	{
		this(target, value, valueType, easing, duration, 0.0f, null);
	}
	
	public Tween(Object target, Object value, int valueType, int easing, float duration, float delay, TweenListener listener)
	{
		start(target, value, valueType, easing, duration, delay, listener);
	}
	
	/**
	 * Needs startValue and endValue already set for the current targetType.
	 */
	private void computeDeltas()
	{
		switch(targetType)
		{
			case 0:
				deltaX[0] = 0;
				deltaY[0] = 0;
				break;
			case 1:
				deltaX[0] = ((Vec3)endValue).x - ((Vec3)startValue).x;
				deltaY[0] = ((Vec3)endValue).y - ((Vec3)startValue).y;
				break;
			case 2:
				deltaX[0] = ((Vec2)endValue).x - ((Vec2)startValue).x;
				deltaY[0] = ((Vec2)endValue).y - ((Vec2)startValue).y;
				break;
			case 3:
				float valueOne = ((float[])endValue)[0];
				float valueTwo = ((float[])startValue)[0];
				deltaX[0] = valueOne - valueTwo;
				deltaY[0] = 0;
				break;
		}
		
		durationSquared = duration * duration;
	}
	
	/**
	 * Advances the tween and applies the interpolated value
	 * to the target; repeats, chained tweens and the listener
	 * are handled when the tween ends
	 * @param deltaTime Time passed from the previous iteration
	 */
	public final void update(int deltaTime)
	{
		if(paused)
			return;
		
		// How much time the object has been running for
		elapsed += deltaTime;
		
		// Nothing is written to the target until elapsed passes delay; elapsed == delay still
		// waits.
		if(elapsed <= delay)
			return;
		
		// The actual time of traveling
		float elapsedTweening = elapsed - delay;
		
		// This flag is used to determine if the tween
		// has been finished normally or not
		boolean ending = false;
		
		// The current run of the tween is over
		if(elapsedTweening > duration)
		{
			// An endless tween restarts from time 0 and drops any overshoot past duration instead
			// of carrying it into the next run.
			if(repeatCount == -1)
			{
				elapsedTweening = 0;

				restart();
			}
			else
			{
				// Repeat the tween a number of times
				repeatsDone++;
				
				if(repeatsDone >= repeatCount)
				{
					// Clamped so the last write uses t = duration, where these curves reach the
					// end value.
					elapsedTweening = duration;
					
					// Drives the chained tweens and the listener below, after the final value is
					// written.
					ending = true;
					
					// Processing finished
					running = !ending;
				}
				else
				{
					elapsedTweening = 0;
					
					restart();
				}
			}
		}
		
		// Cleared each frame so axes the target type lacks interpolate from 0 to 0.
		startValues[0] = 0.0f;
		startValues[1] = 0.0f;
		startValues[2] = 0.0f;
		startValues[3] = 0.0f;
		startValues[4] = 0.0f;
		startValues[5] = 0.0f;
		
		switch(targetType)
		{
			case 0:
				break;
			case 1:
				startValues[0] = ((Vec3)startValue).x;
				startValues[1] = ((Vec3)endValue).x;
				startValues[2] = ((Vec3)startValue).y;
				startValues[3] = ((Vec3)endValue).y;
				startValues[4] = ((Vec3)startValue).z;
				startValues[5] = ((Vec3)endValue).z;
				break;
			case 2:
				startValues[0] = ((Vec2)startValue).x;
				startValues[1] = ((Vec2)endValue).x;
				startValues[2] = ((Vec2)startValue).y;
				startValues[3] = ((Vec2)endValue).y;
				break;
			case 3:
				float valueOne = ((float[])startValue)[0];
				float valueTwo = ((float[])endValue)[0];
				startValues[0] = valueOne;
				startValues[1] = valueTwo;
				break;
		}
		
		// Using the chosen easing function
		// in order to know the next position
		float sX = startValues[0];
		float sY = startValues[2];
		float sZ = startValues[4];
		float eX = startValues[1];
		float eY = startValues[3];
		float eZ = startValues[5];
		// Aliases currentValues, so no array is allocated per frame.
		float valueCoords[] = currentValues;
		switch(easingType)
		{
			case 0: // linear
				valueCoords[0] = lerp(sX, eX, elapsedTweening);
				valueCoords[1] = lerp(sY, eY, elapsedTweening);
				valueCoords[2] = lerp(sZ, eZ, elapsedTweening);
				break;
				
			case 1: // quadratic in
				valueCoords[0] = easeInQuad(sX, eX, elapsedTweening);
				valueCoords[1] = easeInQuad(sY, eY, elapsedTweening);
				valueCoords[2] = easeInQuad(sZ, eZ, elapsedTweening);
				break;
				
			case 2: // quadratic out
				valueCoords[0] = easeOutQuad(sX, eX, elapsedTweening);
				valueCoords[1] = easeOutQuad(sY, eY, elapsedTweening);
				valueCoords[2] = easeOutQuad(sZ, eZ, elapsedTweening);
				break;
				
			case 3: // quadratic in and out
				valueCoords[0] = easeInOutQuad(sX, eX, elapsedTweening);
				valueCoords[1] = easeInOutQuad(sY, eY, elapsedTweening);
				valueCoords[2] = easeInOutQuad(sZ, eZ, elapsedTweening);
				break;
				
			case 4: // polynomial
				valueCoords[0] = easeInPoly(sX, eX, elapsedTweening);
				valueCoords[1] = easeInPoly(sY, eY, elapsedTweening);
				valueCoords[2] = easeInPoly(sZ, eZ, elapsedTweening);
				break;
				
			case 5: // bounce in
				valueCoords[0] = easeInBounce(sX, eX, elapsedTweening);
				valueCoords[1] = easeInBounce(sY, eY, elapsedTweening);
				valueCoords[2] = easeInBounce(sZ, eZ, elapsedTweening);
				break;
				
			case 6: // bounce out
				valueCoords[0] = easeOutBounce(sX, eX, elapsedTweening);
				valueCoords[1] = easeOutBounce(sY, eY, elapsedTweening);
				valueCoords[2] = easeOutBounce(sZ, eZ, elapsedTweening);
				break;
				
			case 7: // bounce in and out
				valueCoords[0] = easeInOutBounce(sX, eX, elapsedTweening);
				valueCoords[1] = easeInOutBounce(sY, eY, elapsedTweening);
				valueCoords[2] = easeInOutBounce(sZ, eZ, elapsedTweening);
				break;
				
			case 8: // cubic bezier
				// Runs 0 to 1. At t = 0 only the start term remains and at t = 1 only the end
				// term, whatever the control points.
				float t = elapsedTweening / duration;
				
				float cp2 = (int)(sX + (eX - sX) / 3.0f);
				float cp3 = (int)(sX + ((eX - sX) * 6.0f) / 6.0f);
				
				valueCoords[0] = sX * ((1 - t) * (1 - t) * (1 - t)) +
									cp2 * (3 * t * (1 - t) * (1 - t)) +
									cp3 * (3 * t * t * (1 - t)) +
									eX * (t * t * t);
				
				float cpS = (int)(sY + 200);
				float cpE = (int)(sY - (sY - eY) / 8);
				
				valueCoords[1] = sY * ((1 - t) * (1 - t) * (1 - t)) +
									cpS * (3 * t * (1 - t) * (1 - t)) +
									cpE * (3 * t * t * (1 - t)) +
									eY * (t * t * t);
				
				float cpS2 = (int)(sZ + 200);
				float cpE2 = (int)(sZ - (sZ - eZ) / 8);
				
				valueCoords[2] = sZ * ((1 - t) * (1 - t) * (1 - t)) +
									cpS2 * (3 * t * (1 - t) * (1 - t)) +
									cpE2 * (3 * t * t * (1 - t)) +
									eZ * (t * t * t);
				
				break;
				
			default:
				// An unknown easing leaves currentValues as they were last frame, and those are
				// written to the target again.
				GeomUtil.logWithTag("WARNING: ", "There is no easing function with ID " + easingType);
		}
		
		// Also modifying target
		float tx = valueCoords[0];
		float ty = valueCoords[1];
		float tz = valueCoords[2];
		
		switch(targetType)
		{
			case 0:
				break;
			case 1:
				((Vec3)target).x = tx;
				((Vec3)target).y = ty;
				((Vec3)target).z = tz;
				break;
			case 2:
				((Vec2)target).x = tx;
				((Vec2)target).y = ty;
				break;
			case 3:
				((float[])target)[0] = tx;
				break;
		}
		
		// Reached only on the frame the last repeat ends; a repeatCount of -1 never gets here.
		if(ending)
		{
			if(chained != null)
			{
				Iterator<Tween> i = chained.iterator();
				
				while(i.hasNext())
				{
					Tween t = i.next();
					
					switch(t.targetType)
					{
						case 0:
							t.startValue = null;
							break;
						case 1:
							// The chained tween starts from whatever its target holds now, not
							// from the value it had when it was created.
							t.startValue = new Vec3();
							((Vec3)t.startValue).copy(((Vec3)t.target));
							break;
						case 2:
							t.startValue = new Vec2();
							((Vec2)t.startValue).copy(((Vec2)t.target));
							break;
						case 3:
							t.startValue = new float[1];
							((float[])t.startValue)[0] = ((float[])t.target)[0];
							break;
					}
					
					// Resets its clock so its delay and duration count from this frame.
					t.play();
					GeomUtil.addEffect(t);
					
					// Removing through the iterator avoids a ConcurrentModificationException and
					// empties the list, so each chained tween starts once.
					i.remove();
				}
			}
			
			if(listener != null)
				listener.onComplete(this);
		}
	}

	/**
	 * Linear interpolation between the two values at the given time
	 */
	private float lerp(float distance, float elapsed, float time)
	{
		// Here distance holds the start value and elapsed the end value. Start 10, end 30,
		// duration 4, time 1 gives 20 * 1 / 4 + 10 = 15.
		return (elapsed - distance) * time / duration + distance;
	}
	
	private float easeOutQuad(float distance, float elapsed, float time)
	{
		// Runs easeInQuad backwards from end to start. Start 0, end 100, duration 10, time 5 gives
		// -100 * 25 / 100 + 100 = 75.
		return easeInQuad(elapsed, distance, duration - time);
	}
	
	private float easeInQuad(float distance, float elapsed, float time)
	{
		// Start 0, end 100, duration 10, time 5 gives 100 * 25 / 100 + 0 = 25.
		return (elapsed - distance) * time * time / durationSquared + distance;
	}
	
	private float easeInOutQuad(float distance, float elapsed, float time)
	{
		// Both halves give (start + end) / 2 at time = duration / 2. The second half reaches the
		// end value at time = duration.
		if(time < duration / 2.0f)
		{
			float halfDuration = duration / 2.0f;
			return ((elapsed + distance) / 2.0f - distance) * time * time / (halfDuration * halfDuration) + distance;
		}
		else
		{
			float halfDuration = duration / 2.0f;
			time = halfDuration - (time - halfDuration);
			return ((elapsed + distance) / 2.0f - elapsed) * time * time / (halfDuration * halfDuration) + elapsed;
		}
	}
	
	private float easeInPoly(float distance, float elapsed, float time)
	{
		// The coefficients sum to 15 - 67 + 126 - 106 + 33 = 1, so t = 1 lands exactly on the end
		// value and t = 0 on the start.
		float[] edgeCoef = elasticCoefficients;
		float a0 = edgeCoef[0];
		float a1 = edgeCoef[1];
		float a2 = edgeCoef[2];
		float a3 = edgeCoef[3];
		float a4 = edgeCoef[4];
		
		// Normalized time
		float sX = time / duration;
		
		float timeSquared = sX * sX;
		float timeCubed = sX * timeSquared;
		float timeQuartic = timeSquared * timeSquared;
		float timeQuintic = timeCubed * timeSquared;
		
		sX = a0 * sX +
				(a1 * timeSquared +
				(a2 * timeCubed +
				(a3 * timeQuartic +
				a4 * timeQuintic)));
		
		sX *= elapsed - distance;
		
		return distance + sX;
	}
	
	private float easeInBounce(float distance, float elapsed, float time)
	{
		// Mirrors easeOutBounce in time and value. At time 0 it yields end - end + start = start.
		return elapsed - easeOutBounce(distance, elapsed, duration - time) + distance;
	}
	
	private float easeOutBounce(float distance, float elapsed, float time)
	{
		// Normalized time
		float t = time / duration;
		
		// The total change from start to end
		float sX = elapsed - distance;
		
		// 7.5625 is 2.75 squared, so the first arc reaches 1 at t = 1 / 2.75. At t = 1 the last
		// arc gives 0.015625 + 0.984375 = 1.
		if(t < (1 / 2.75f))
		{
			sX = (7.5625f * t * t) * sX + distance;
		}
		else if(t < (2 / 2.75f))
		{
			t -= (1.5f / 2.75f);
			sX = (7.5625f * t * t + 0.75f) * sX + distance;
		}
		else if(t < 2.5 / 2.75)
		{
			t -= (2.25f / 2.75f);
			sX = (7.5625f * t * t + 0.9375f) * sX + distance;
		}
		else
		{
			t -= (2.625f / 2.75f);
			sX = (7.5625f * t * t + 0.984375f) * sX + distance;
		}
		
		return sX;
	}
	
	private float easeInOutBounce(float distance, float elapsed, float time)
	{
		if(time < duration / 2.0f)
		{
			return easeInBounce(distance, elapsed, time * 2) * 0.5f + distance * 0.5f;
		}
		else
		{
			return easeOutBounce(distance, elapsed, time * 2 - duration) * 0.5f + elapsed * 0.5f;
		}
	}
	
	/**
	 * Restores the state of the tween in order to
	 * be used again
	 */
	private void restart()
	{
		// Each repeat waits the delay again, since elapsed restarts at 0.
		elapsed = 0;
		
		if(yoyo)
		{
			Object temp = endValue;
			endValue = startValue;
			startValue = temp;
		}
		
		switch(targetType)
		{
			case 0:
				startValue = null;
				break;
			case 1:
				((Vec3)target).copy(((Vec3)startValue));
				break;
			case 2:
				((Vec2)target).copy(((Vec2)startValue));
				break;
			case 3:
				((float[])target)[0] = ((float[])startValue)[0];
				break;
		}
	}
	
	/**
	 * The end value is absolute and copied, never reused.
	 */
	public final void start(Object target, Object value, int type, int easing, float duration, float delay, TweenListener listener)
	{
		init(target, value, type, easing, false, false, duration, delay, listener);
	}
	
	/**
	 * Reads the target's current value as the start. With relative, endValue is an offset added to
	 * that start; with reuseEnd, relative is ignored.
	 */
	public final void init(Object target, Object endValue, int type, int easing, boolean relative, boolean reuseEnd, float duration, float delay, TweenListener listener)
	{
		this.target = target;
		targetType = type;
		this.relative = relative;
		
		switch(targetType)
		{
			case 0:
				startValue = null;
				this.endValue = null;
				break;
			case 1:
				startValue = new Vec3();
				
				if(reuseEnd)
				{
					((Vec3)startValue).copy(((Vec3)target));
					this.endValue = endValue;
				}
				else
				{
					this.endValue = new Vec3();
					
					((Vec3)startValue).copy(((Vec3)target));
					
					if(this.relative)
					{
						((Vec3)this.endValue).x = ((Vec3)startValue).x + ((Vec3)endValue).x;
						((Vec3)this.endValue).y = ((Vec3)startValue).y + ((Vec3)endValue).y;
						((Vec3)this.endValue).z = ((Vec3)startValue).z + ((Vec3)endValue).z;
					}
					else
					{
						((Vec3)this.endValue).copy(((Vec3)endValue));
					}
				}
				
				break;
			case 2:
				startValue = new Vec2();
				
				if(reuseEnd)
				{
					((Vec2)startValue).copy(((Vec2)target));
					this.endValue = endValue;
				}
				else
				{
					this.endValue = new Vec2();
					
					((Vec2)startValue).copy(((Vec2)target));
					
					if(this.relative)
					{
						((Vec2)this.endValue).x = ((Vec2)startValue).x + ((Vec2)endValue).x;
						((Vec2)this.endValue).y = ((Vec2)startValue).y + ((Vec2)endValue).y;
					}
					else
					{
						((Vec2)this.endValue).copy(((Vec2)endValue));
					}
				}
				
				break;
			case 3:
				startValue = new float[1];
				
				if(reuseEnd)
				{
					((float[])startValue)[0] = ((float[])target)[0];
					this.endValue = endValue;
				}
				else
				{
				this.endValue = new float[1];
				
					((float[])startValue)[0] = ((float[])target)[0];
					
					if(this.relative)
					{
						((float[])this.endValue)[0] = ((float[])startValue)[0] + ((float[])endValue)[0];
					}
					else
					{
						((float[])this.endValue)[0] = ((float[])endValue)[0];
					}
				}
				
				break;
		}
		
		this.easingType = easing;
		
		this.duration = duration;
		this.delay = delay;
		
		unusedCounter = 0;
		
		// Every init resets to a single unpaused run without yoyo.
		repeatCount = 1;
		yoyo = false;
		repeatsDone = 0;
		
		paused = false;
		
		// The quadratic easings need the deltas
		switch(this.easingType)
		{
			case 1:
			case 2:
			case 3:
				computeDeltas();
				break;
		}
		
		this.listener = listener;
		
		// A fresh list, so tweens chained before a re-init are dropped; call chain after init.
		chained = new ArrayList<Tween>();
	}
	
	public final Tween chain(Tween t)
	{
		chained.add(t);
		
		return t;
	}
	
	/**
	 * Leaves the target at whatever value it currently holds.
	 */
	public final void play()
	{
		running = true;
		elapsed = 0;
	}
}
