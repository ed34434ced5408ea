package com.solsatra.gllib.anim;

import com.solsatra.android.GAND.callbacks.Selector;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.render.RenderConfig;

/**
 * Frame-based animation player that steps through animation frames at a
 * fixed rate and draws the current frame via {@link Sprite#drawAnimFrame}.
 * Implements {@link Selector} so it can be registered as a game loop tick
 * callback.
 */
public class AnimationPlayer implements Selector
{
    /** Duration of one animation frame in milliseconds. */
    public static final int FRAME_MS = 1000 / RenderConfig.shadowSampleCount;

    // --- playback state ---

	/** Accumulated elapsed time since last frame advance. */
	private int accumulator;
	/** X draw position. */
	public int x;
	/** Y draw position. */
	public int y;
	/** Z position. */
	public int z;

    /** Remaining loop count; negative means infinite. */
    private int loopsLeft;
    /** True after all loops have been exhausted. */
    private boolean finished;
    /** Time per unit of frame length; zero keeps the current frame indefinitely. */
    private int frameTicks;
    /** Listener notified when the animation finishes. */
    private AnimationListener listener;
    /** Palette override; -1 to keep the sprite's current palette. */
    private int overridePalette;

	/** Current animation index within the Sprite; -1 when no animation is active. */
	public int index;
	/** Current frame index within the active animation. */
	public int frame;
	/** The sprite data asset used for rendering. */
	public Sprite data;
	/** Horizontal scale factor. */
	public float scaleX = 1f;
	/** Vertical scale factor. */
	public float scaleY = 1f;
	/** Rotation angle. */
	public float rotation = 0f;
	/** Alpha applied while drawing; -1 means none. */
	public int tint;

    // --- constructors ---

    public AnimationPlayer()
    {
        reset();
    }

    public AnimationPlayer(Sprite sprite, int MFPACK, int MFSET)
    {
        this(sprite, 0, 0, 0);
    }

    public AnimationPlayer(Sprite sprite, int theX, int theY, int theZ)
    {
    	GLLib.trace();
        reset();

        x = theX;
        y = theY;
        z = theZ;

        setData(sprite);
    }

    /** Sets the draw position and resets z. */
    public final void setPosition(int entityX, int entityY)
    {
        x = entityX;
        y = entityY;
        z = 0;
    }

    /** Plays the given animation with the default frame duration. */
    public final void play(int animIndex, int repeatCount)
    {
    	play(animIndex, repeatCount, -1);
    }

    /**
     * Starts playing an animation.
     * @param animIndex animation index
     * @param repeatCount number of loops (-1 for infinite)
     * @param duration total duration in milliseconds (-1 for the default frame rate)
     */
    public final void play(int animIndex, int repeatCount, int duration)
    {
    	GLLib.trace();
    	GLLib.trace();
        int setCount = data.getClipCount();
        GLLib.trace();
        GLLib.trace();

        // Calling play again with the running index keeps its frame and timing; only a finished
        // player or a different index restarts.
        if (finished || animIndex != index)
        {
            index = animIndex;
            // Must follow the index assignment because getTotalWeight reads index. frameTicks is
            // per unit of frame length: duration 1000 over lengths summing to 20 gives 50 ms per
            // unit. A zero sum throws ArithmeticException.
            frameTicks = (duration == -1) ? FRAME_MS : (duration / getTotalWeight(false));
            GLLib.trace();
            GLLib.trace();
            if (index >= 0)
            {
	            // Always 0 when the animation has frames; with zero frames the modulo throws
	            // ArithmeticException.
	            frame = 0 % getTotalWeight(true);
	            accumulator = 0;
            }
            // repeatCount counts total plays: 1 leaves 0 loops (play once). 0 or -1 gives a
            // negative count that select never decrements, so it loops forever.
            loopsLeft = repeatCount - 1;
            finished = false;
        }
    }

    /** Returns true if the animation has finished all loops. */
    public final boolean isFinished()
    {
    	GLLib.trace();
        if (index < 0)
        {
            return true;
        }

        // Infinite playback never reports finished.
        if (loopsLeft < 0)
        {
            return false;
        }

        return finished;
    }

    /**
     * Renders the current frame via the BatchRenderer for the scene graph.
     * Pushes a translation to (x, y, z), applies the camera transform if there is one,
     * then draws the current frame at the origin.
     */
    public final void render()
    {
        // transformCount is what popTransforms must undo: 1 for the translation, 2 when the camera
        // also has a matrix.
        BatchRenderer.addTranslate(x, y, z);
        float[] projection = BatchRenderer.getCamera().getProjectionMatrix();
        int transformCount = 1;

        if (projection != null)
        {
            ++transformCount;
            BatchRenderer.applyTransforms(projection);
        }

        // The previous culling flag is restored afterwards, so the draw leaves Sprite's global
        // state unchanged.
        boolean prevEnabled = Sprite.isCullingEnabled();
        Sprite.setCullingEnabled(false);
        // Drawn at the origin because the position is carried by the translation pushed above.
        drawAt(0f, 0f);
        Sprite.setCullingEnabled(prevEnabled);
        BatchRenderer.popTransforms(transformCount);
    }

    /** Draws the current frame at (x, y). */
    public void draw2()
    {
        drawAt(x, y);
    }

    /**
     * Draws the current frame at the given screen position, applying scale,
     * rotation, and tint.
     */
    private void drawAt(float drawX, float drawY)
    {
    	GLLib.trace();
        // A finished player draws nothing, even though select left frame on the last frame.
        if (index < 0 || finished) {
			return;
        }

        boolean tintApplied = false;

        // apply tint as alpha for this draw
        if (tint != -1) {
            tintApplied = true;
            // tint goes in as the fourth component with the others at 255; the call after drawing
            // restores all four to 255.
            BatchRenderer.setTint(255, 255, 255, tint);
        }

        // apply palette override, restoring the previous palette afterwards
        if (overridePalette != -1) {
        	// The previous palette is put back right after the draw, so the override only affects
        	// this player's frame.
        	int originalPalette = data.getActivePalette();
	        data.setAllPalettes(overridePalette);
	        data.drawAnimFrame(index, frame, drawX, drawY, scaleX, scaleY, rotation);
	        data.setAllPalettes(originalPalette);
        } else {
	        data.drawAnimFrame(index, frame, drawX, drawY, scaleX, scaleY, rotation);
        }

        if (tintApplied)
        {
            BatchRenderer.setTint(255, 255, 255, 255);
        }
    }

    public final void update(int deltaTimeTicks)
    {
        select(deltaTimeTicks);
    }

    /**
     * Advances the animation time and steps through frames accordingly.
     * Stops on the last frame after all loops are complete.
     */
    @Override
    public void select(int deltaTimeTicks)
    {
    	GLLib.trace();
        if (finished || index < 0)
        {
            return;
        }

        // Current frame length times frameTicks; a length of 0 holds that frame until play is
        // called again.
        int ticksPerFrame = getFrameTicks();

        // frames of zero length never advance
        if (ticksPerFrame == 0) {
			return;
        }

        // One call can step several frames when the accumulated time spans them; the remainder
        // carries over.
        while (accumulator >= ticksPerFrame)
        {
            accumulator -= ticksPerFrame;

            if (frame < data.getAnimFrameIndex(index) - 1)
            {
                ++frame;
            }
            else
            {
                // Last pass done. finished is set before the listener runs, so the listener may
                // call play, even with the same index, to restart.
                if (loopsLeft == 0)
                {
                    // stop on last frame instead of wrapping
                    finished = true;

                    if (listener != null)
                    {
                        listener.onAnimationEnd(this, index);
                    }

                    break;
                }

                if (loopsLeft > 0)
                {
                    --loopsLeft;
                }

                // Wraps for another pass; a negative loopsLeft keeps wrapping forever.
                frame = 0;
            }

            // Re-read because the new frame may have a different length; a zero-length frame stops
            // stepping and leaves the remainder in accumulator.
            ticksPerFrame = getFrameTicks();

            if (ticksPerFrame == 0) {
				break;
            }
        }

        // Time is added after stepping, so each delta only counts on the next call; the first
        // select after play never advances.
        accumulator += deltaTimeTicks;
    }

    /** Sets the Sprite asset and resets playback for that asset. */
    public final void setData(Sprite newData)
    {
        data = newData;
        // Drops the active animation so nothing of the new sprite is drawn or stepped until play
        // is called.
        index = -1;
    }

    /** Sets the Sprite asset, as setData does. */
    public final void setSprite(Sprite sprite)
    {
        setData(sprite);
    }

    public final void setSource(Sprite sprite)
    {
        setData(sprite);
    }

    public final void setSpriteSheet(Sprite sprite)
    {
        setData(sprite);
    }

    public final void setAnimation(int animIndex, int repeatCount)
    {
        play(animIndex, repeatCount);
    }

    public final void setListener(AnimationListener listener)
    {
        this.listener = listener;
    }

    /** Resets all playback state and public fields to defaults. */
    public void reset()
    {
        x = 0;
        y = 0;
        z = 0;
        index = -1;
        frame = 0;
        data = null;
        accumulator = 0;
        loopsLeft = 1;
        overridePalette = -1;
        // Starting as finished makes the next play reset timing even if it passes the current
        // index.
        finished = true;
        // Every constructor calls reset, so the default scale is GLLib.globalScale rather than the
        // 1f field initialisers.
        scaleX = GLLib.globalScale;
        scaleY = GLLib.globalScale;
        rotation = 0f;
        tint = -1;
        listener = null;
    }

    /** Sets uniform scale on both axes. */
    public final void setScale(float uniformScale)
    {
        scaleX = uniformScale;
        scaleY = uniformScale;
    }

    // --- private helpers ---

    private int getFrameTicks()
    {
    	GLLib.trace();
        if (index >= 0)
        {
            // frameLength is read as an unsigned byte (0..255 units); animFrameStart gives the
            // animation's first entry.
            return (data.frameLength[data.animFrameStart[index]+frame] & 0xff) * frameTicks;
        }

        return 0;
    }

    /**
     * Computes the frame count or the total length of all frames of the current animation.
     * @param all if true, returns the frame count; otherwise sums the frame lengths
     */
    private int getTotalWeight(boolean all)
    {
        // -1 when no animation is active.
        int totalWeight = -1;
        int anim = index;
        GLLib.trace();
        if (anim >= 0)
        {
        	totalWeight = 0;

            if (all)
            {
                totalWeight = data.getAnimFrameIndex(anim);
            }
            else
            for (int i = 0; i < data.getAnimFrameIndex(anim); ++i)
            {
                totalWeight += (data.frameLength[data.animFrameStart[anim]+i] & 0xff);
            }
        }

        return totalWeight;
    }
}
