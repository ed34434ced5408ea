/*
 * Static holder for the minigame's boats: an EnergyRefill main boat and two BoosterGem boats.
 * createBoat places the main boat in a world and picks its starting action by tutorial mode.
 * spawnBoat either adds a stage to the tertiary boat or puts a fresh BoosterGem into the home
 * city. applyConfig rebuilds the boats from saved records and then makes a layer sprite for
 * whichever boat getActiveBoat selects. getActiveBoat decides that by checking the boats in a
 * fixed order.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.ui.state.AttackAction;
import com.solsatra.android.GAND.ui.state.BaseAction;
import com.solsatra.android.GAND.ui.state.IntroAction;
import com.solsatra.android.GAND.ui.state.TargetAction;
import com.solsatra.android.GAND.ui.state.TutorialAction;
import com.solsatra.android.GAND.ui.state.UpgradeSequence;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.BoosterGem;
import com.solsatra.android.GAND.actor.EnergyRefill;
import com.solsatra.android.GAND.actor.TouchZone;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.gllib.math.MathUtil;

public final class MinigameController
{
	public static EnergyRefill mainBoat;
	public static BoosterGem secondaryBoat;
	public static BoosterGem tertiaryBoat;

	private static TouchZone boatParams;
	private static MinigameController instance;
	/**
	 * When a tertiary boat already exists, it only gains a stage. Otherwise a new BoosterGem
	 * starts in TargetAction in the home city rather than the current city. Both paths call
	 * SaveManager.markDirty(13), the same id createBoat and applyConfig's boats use.
	 */
	public static void spawnBoat(final int stage)
	{
		if (tertiaryBoat != null)
		{
			tertiaryBoat.addStage(stage);
		}
		else
		{
			final GameWorld city = CityManager.getInstance().homeCity;
			final BoosterGem goodBoat = new BoosterGem();
			goodBoat.stage = stage;
			goodBoat.changeState(new TargetAction(goodBoat));
			goodBoat.attachToWorld(city);
			city.addEntity(goodBoat);
		}
		SaveManager.markDirty(13);
	}
	public static void setBoatVisible(final boolean value)
	{
		// The zone is built only on the first call, from the values those static coordinates hold
		// then. Later calls only switch isActive.
		if (boatParams == null)
		{
			boatParams = new TouchZone(TargetAction.zoneX, TargetAction.zoneY, IntroAction.introX, IntroAction.introY,
					IntroAction.frameWidth, IntroAction.frameHeight);
		}
		boatParams.isActive = value;
	}
	public static float computeAngle(final int startX, final int startY, final int endX, final int endY,
			final int midX, final int midY)
	{
		// Heading near the end of the curve: from the point at 15/16 of the way to the end point
		MathUtil.setCubicBezierFixed(startX, startY, endX, endY, midX, midY, MathUtil.unitScale * 15 >> 4);
		final float _x1 = MathUtil.getBezierX();
		final float _y1 = MathUtil.getBezierY();
		// Samples the curve again at the full parameter, its end point. The heading therefore runs
		// from the 15/16 point to the end, and angleBetween's radians become degrees through * 180
		// / piApprox.
		MathUtil.setCubicBezierFixed(startX, startY, endX, endY, midX, midY, MathUtil.unitScale);
		return GeomUtil.angleBetween(_x1, _y1, MathUtil.getBezierX(), MathUtil.getBezierY()) * 180.0f / MathUtil.piApprox;
	}
	public static void createBoat(final GameWorld world)
	{
		(MinigameController.mainBoat = new EnergyRefill()).stage = OdsTables.getIntValue(3, 5, 4);
		MinigameController.mainBoat.attachToWorld(world);
		final EnergyRefill mainBoat = MinigameController.mainBoat;
		BaseAction action;
		// In tutorial mode the boat starts at the UpgradeSequence frame point, facing along the
		// curve given by the zone and home points, in AttackAction. That state is what lets
		// getActiveBoat return the main boat.
		if (QuestManager.getTutorialMode())
		{
			mainBoat.setPositionXY(UpgradeSequence.frameWidth, UpgradeSequence.frameHeight);
			mainBoat.computeHeading(UpgradeSequence.zoneX, UpgradeSequence.zoneY, UpgradeSequence.homeX, UpgradeSequence.homeY,
					UpgradeSequence.frameWidth, UpgradeSequence.frameHeight);
			action = new AttackAction(mainBoat);
		}
		else
		{
			action = new TutorialAction(mainBoat);
		}
		mainBoat.buildShadow();
		mainBoat.changeState(action);
		world.addEntity(MinigameController.mainBoat);
		SaveManager.markDirty(13);
	}
	public static void applyConfig(final RecordStore RecordStore)
	{
		// Saved boats replace the current ones only when record 22119 is true. Records 22121 and
		// 22123 separately gate the secondary and tertiary boats, each loaded from the record that
		// follows its flag.
		if (RecordStore.get(Integer.valueOf(22119)).getBoolean(false))
		{
			final GameWorld currentCity = CityManager.getInstance().currentCity;
			if (MinigameController.mainBoat != null)
			{
				currentCity.removeEntity(MinigameController.mainBoat);
				// The old tertiary boat is removed only if a main boat was also present. The old
				// secondary boat is removed below, when a saved one replaces it.
				if (MinigameController.tertiaryBoat != null)
				{
					currentCity.removeEntity(MinigameController.tertiaryBoat);
				}
			}
			(MinigameController.mainBoat = new EnergyRefill()).loadFromTags(RecordStore.get(Integer.valueOf(22120))
					.getRecords());
			currentCity.addEntity(MinigameController.mainBoat);
			if (RecordStore.get(Integer.valueOf(22121)).getBoolean(false))
			{
				if (MinigameController.secondaryBoat != null)
				{
					currentCity.removeEntity(MinigameController.secondaryBoat);
				}
				final BoosterGem boat = new BoosterGem();
				boat.loadFromTags(RecordStore.get(Integer.valueOf(22122)).getRecords());
				MinigameController.secondaryBoat = boat;
				currentCity.addEntity(MinigameController.secondaryBoat);
			}
			if (RecordStore.get(Integer.valueOf(22123)).getBoolean(false))
			{
				final BoosterGem tertiaryBoat = new BoosterGem();
				tertiaryBoat.loadFromTags(RecordStore.get(Integer.valueOf(22124)).getRecords());
				MinigameController.tertiaryBoat = tertiaryBoat;
				currentCity.addEntity(MinigameController.tertiaryBoat);
			}
		}
		// Runs whether or not anything was restored. Outside tutorial mode it builds a layer-0
		// sprite for the active boat and sets it as that layer's frame.
		if (getActiveBoat() != null && !QuestManager.getTutorialMode())
		{
			LayerManager.getInstance().setFrame(0, LayerManager.getInstance().createSpriteAt(0, getActiveBoat()));
			LayerManager.getInstance().showLayer(0, false);
		}
	}
	public static MinigameController getInstance()
	{
		if (MinigameController.instance == null)
		{
			MinigameController.instance = new MinigameController();
		}
		return MinigameController.instance;
	}
	/**
	 * The secondary boat takes priority. Without it, the main boat counts only while its current
	 * state is an AttackAction, so mainBoat must already be set whenever secondaryBoat is null.
	 */
	public static BoosterGem getActiveBoat()
	{
		return (MinigameController.secondaryBoat != null) ? MinigameController.secondaryBoat :
			((MinigameController.mainBoat.getCurrentState() instanceof AttackAction) ?
					MinigameController.mainBoat : null);
	}
	public static EnergyRefill getMainBoat()
	{
		return MinigameController.mainBoat;
	}
}
