package com.solsatra.gllib.anim;

import com.solsatra.android.GAND.callbacks.Selector;
import com.solsatra.gllib.render.RenderConfig;

/**
 * Plays keyframe-driven animation sequences on a {@link Sprite} instance,
 * advancing nested {@link AnimationPlayer} entries at the correct time offsets.
 */
public final class TimelinePlayer implements Selector
{
	/**
	 * The division is done in ints before widening to float, so any fraction is lost.
	 */
	private static final float FRAME_MS = 1000 / RenderConfig.shadowSampleCount;

	// --- state fields ---
	/** Current animation clip index; -1 when stopped. */
    public int clipIndex;
    /** Current frame within the active clip. */
    public int frame;
    /** The Sprite instance owning keyframes. */
    public Sprite data;
    /** X position. */
    public int posX;
    /** Y position. */
    public int posY;
    /** Elapsed time not yet consumed by frame advances. */
    private float accumulator;
    /** Initial remaining loops from the most recent play() call. */
    private int loopCount;

    /** Remaining loops to play before finishing. */
    private int loopsLeft;
    /** True after the animation has completed all loops. */
    public boolean finished;


	/**
	 * Creates a TimelinePlayer attached to the given sprite and starts clip {@code clip} for one loop.
	 */
	public TimelinePlayer(Sprite data, int clip, int y)
	{
		this.data = data;

		// Only sets clip and loop count; frame, accumulator and finished keep their defaults of 0,
		// 0 and false.
		play(clip, 1);
	}

	/** Starts playing clip {@code clipIdx} for {@code times} loops. */
	public final void play(int clipIdx, int times)
	{
		// Does not rewind; call reset to restart from frame 0 with the stored loop count.
		this.clipIndex = clipIdx;
		// times counts plays: 1 leaves 0 loops. 0 or less gives a negative count that never
		// reaches 0, so the clip loops forever.
		loopsLeft = times - 1;
		loopCount = loopsLeft;
	}

	/** Resets frame, accumulator, and finished flag without changing the current clip. */
	public final void reset()
	{
		frame = 0;
		accumulator = 0;
		finished = false;
		loopsLeft = loopCount;
	}

	/**
	 * Advances time by {@code deltaMs} milliseconds, stepping through clip frames.
	 * Then advances the sub-players linked to the keyframes active at the current frame.
	 * Sets finished=true when the clip completes its last loop.
	 */
	@Override
	public final void select(int deltaMs)
    {
		if (clipIndex != -1 && !finished)
		{
			Sprite s = data;

			int clip = clipIndex;

			int totalFrames = s.animations.get(clip).duration;

			AnimationPlayer player = null;

			// advance animation frame based on elapsed time
			while (accumulator > FRAME_MS)
			{
				accumulator -= FRAME_MS;

				if (frame < totalFrames - 1)
				{
					++frame;
				}
				else
				{
					if (loopsLeft == 0)
					{
						// No listener is called, and the tracks below are still advanced once more
						// on this call.
						finished = true;
						break;
					}

					if (loopsLeft > 0)
					{
						--loopsLeft;
					}

					frame = 0;
				}
			}

			// find each track's current keyframe and advance its linked sub-player
			int animFrame = frame;
			int firstTrack = 0;
			AnimClip anim = s.animations.get(clip);
			firstTrack = anim.firstTrack;

			for (int i = 0; i < anim.trackCount; ++i)
			{
				Keyframe kf = null;
				Keyframe nextKf = null;

				KeyframeTrack track = s.tracks.get(firstTrack+i);

				// With several keys, picks the one whose span [time, next key time) contains the
				// frame. Otherwise kf ends null and nextKf is the last key. With no keys, both
				// stay null.
				if (track.keyCount != 1)
				{
					for (int ki = 0; ki < track.keyCount - 1; ++ki)
					{
						kf = s.entries.get(track.firstKey+ki);
						nextKf = s.entries.get(track.firstKey+ki+1);

						if (kf.time <= animFrame && nextKf.time > animFrame)
						{
							kf = s.entries.get(track.firstKey+ki);
							break;
						}
						else
						{
							kf = null;
						}
					}
				}
				else
				{
					kf = s.entries.get(track.firstKey);
				}

				// Skips tracks with no key or whose first applicable key lies after the frame; at
				// or past the last key's time, that last key is used.
				if (kf == null && (nextKf == null || nextKf.time > animFrame))
				{
					continue;
				}

				kf = (kf == null ? nextKf : kf);

				if (s.entryLinks != null)
				{
					// Each linked player receives the full deltaMs once for every track whose
					// active key maps to it.
					player = s.entryLinks.get(kf);
				}
				else
				{
					player = null;
				}

				if (player != null)
				{
					player.select(deltaMs);
				}
			}

			// Added after stepping, as in AnimationPlayer, so a delta takes effect on the next
			// call.
			accumulator += deltaMs;
		}
    }
}
