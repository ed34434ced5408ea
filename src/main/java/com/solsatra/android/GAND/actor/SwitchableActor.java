/*
 * An emitter that stays hidden until revealed, attached at a static atlas point shared by all
 * instances. init reads that point, so setSharedAtlas must run first. init then adds a shadow,
 * rotates the actor by -45 degrees and enters a GameplayState. The only saved state is the hidden
 * flag under tag 11059; loading false calls reveal, which adds a hit-testing overlay and registers
 * the actor with the home city.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.listener.QuadHitTester;
import com.solsatra.android.GAND.ui.state.GameplayState;

public final class SwitchableActor extends ParticleEmitter
{
	private static Point2 sharedAtlas;
	public boolean hidden;

	public SwitchableActor()
	{
		super(7);
		// Starting hidden lets the first reveal, whether from loading or another caller, do its
		// work.
		hidden = true;
	}

	public static void setSharedAtlas(Point2 point)
	{
		sharedAtlas = point;
	}

	@Override
	public final void loadFromTags(RecordStore tags)
	{
		// Tag 11059 holds hidden, the same key saveToTags writes.
		Variant value = (tags.get(Integer.valueOf(11059)));
		boolean savedHidden = value.getBoolean(false);
		// A stored false goes through reveal, so the overlay and the city entry are rebuilt along
		// with the flag.
		if (!savedHidden)
			reveal();
		else
			hidden = savedHidden;
	}

	public final void init(GameWorld world)
	{
		super.attach(world, sharedAtlas.x, sharedAtlas.y, 0.0f);
		buildShadow();

		setRotationZ(-45.0F);
		changeState(new GameplayState(this));
	}

	@Override
	public final RecordStore saveToTags()
	{
		RecordStore tags = new RecordStore();
		tags.put(Integer.valueOf(11059), new Variant(hidden));
		return tags;
	}

	/**
	 * Acts only while hidden is true, so repeated calls add the overlay and the entity only
	 * once.
	 */
	public final void reveal()
	{
		if (hidden)
		{
			hidden = false;
			// The overlay is built from whichever state is current at reveal time.
			setOverlay(new QuadHitTester(getCurrentState(), mainLayer.node, 0));
			CityManager.getInstance().homeCity.addEntity(this);
		}
	}
}
