/*
 * Implements a debug screen whose children (panels, labels and buttons reached by fixed index) are
 * split into five pages, one per row of phaseRanges. showPhase shows one page plus the shared tab
 * and close controls, and onBack always starts on the first page. onSuspend writes every label and
 * button text from current game state, and update refreshes the clock labels on every call. onHit
 * maps a tapped child index to a cheat: shifting the game clock, changing XP and resources,
 * toggling global flags, starting accidents, and tuning camera zoom and FOV. Instance fields hold
 * the chosen direction, resource, city and accident level, and the refresh helpers copy them back
 * into labels.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.CloudSaveManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.MinigameController;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.board.transition.FadeOutState;
import com.solsatra.android.GAND.board.ItemGroup;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.iap.PromoManager;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.rewards.OrderSimulator;
import com.solsatra.android.GAND.scene.TimedScene;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;

import java.util.ArrayList;
import java.util.Date;

public final class DebugMenu extends GroupNode {
	/**
	 * Global switch read outside this class; case 34 of onHit flips it and onSuspend shows it as
	 * ON/OFF.
	 */
	public static boolean buildingLocksEnabled = true;
	/**
	 * Direction for the XP step buttons 27 and 29; true adds, false subtracts.
	 */
	private boolean increaseXp;
	private boolean increaseResource;
	/**
	 * Selected resource id, kept in 0..113 by cycleResource; starts at 3.
	 */
	private int resourceIndex;
	/**
	 * Direction for the hour, minute and second step buttons 10..15.
	 */
	private boolean forwardHours;
	/**
	 * Direction for the day, month and year step buttons 17..22.
	 */
	private boolean forwardDates;
	/**
	 * Reused Date holding the last clock value read by refreshClock; the month and year steps
	 * compute their offsets from it, so it is only as fresh as the last update or onSuspend.
	 */
	private Date currentTime;
	/**
	 * Index into AccidentManager's accident list, or -1 when that list is empty.
	 */
	private int cityIndex;
	/**
	 * Only indices 0 to 4 get names in the static block; the rest stay null.
	 */
	private static String[] resourceNames;
	// First and last child index shown on each debug page
	private static final int[][] phaseRanges;
	/**
	 * Accident level 0..2, shown to the user as 1..3.
	 */
	private int accidentLevel;
	/**
	 * Current page; -1 until showPhase is first called, so it must not be used as an index before
	 * then.
	 */
	private int phase;

	static {
		// Each row is an inclusive child range; for example page 2 shows children 59 to 76.
		phaseRanges = new int[][] { { 5, 25 }, { 26, 58 }, { 59, 76 }, { 77, 106 }, { 107, 116 } };
		// Sized to 114 to match the resource id range that cycleResource wraps over.
		DebugMenu.resourceNames = new String[114];
		(DebugMenu.resourceNames)[3] = "Cash";
		(DebugMenu.resourceNames)[4] = "Diamonds";
		(DebugMenu.resourceNames)[0] = "XP";
		(DebugMenu.resourceNames)[1] = "Population";
		(DebugMenu.resourceNames)[2] = "Population Cap";
	}

	/**
	 * Defaults: both directions forward, resource 3 selected, first city, lowest accident level
	 * and no page chosen yet.
	 */
	public DebugMenu(final int n, final short[][] array) {
		super(n, array);
		this.increaseXp = true;
		this.increaseResource = true;
		this.resourceIndex = 3;
		this.forwardHours = true;
		this.forwardDates = true;
		this.currentTime = new Date();
		this.cityIndex = 0;
		this.accidentLevel = 0;
		this.phase = -1;
	}

	/**
	 * Steps cityIndex through the accident list with wraparound and shows the chosen title in
	 * label 45; with three accidents, moving forward from index 2 gives 0 and moving back from 0
	 * gives 2. When the list is empty, cityIndex becomes -1 and label 41 gets "Not available".
	 */
	private void cycleCity(final boolean b) {
		final int size = AccidentManager.getInstance().allAccidents.size();
		if (size == 0) {
			this.cityIndex = -1;
			this.getLabel(41).setText("Not available");
		} else {
			if (b) {
				++this.cityIndex;
				if (this.cityIndex >= size) {
					this.cityIndex = 0;
				}
			} else if (--this.cityIndex < 0) {
				this.cityIndex = size - 1;
			}
			this.getLabel(45).setText(AccidentManager.getInstance().allAccidents.get(this.cityIndex).getTitle());
		}
	}

	/**
	 * Moves resourceIndex by one and wraps, so 113 forward gives 0 and 0 back gives 113; callers
	 * refresh the labels afterwards.
	 */
	private void cycleResource(final boolean b) {
		this.resourceIndex += (b ? 1 : (-1));
		if (this.resourceIndex >= 114) {
			this.resourceIndex = 0;
		} else if (this.resourceIndex < 0) {
			this.resourceIndex = 113;
		}
	}

	/**
	 * Hides children 0 to 116, shows the controls common to all pages (frame panels, title label,
	 * tab buttons 74..77 and 116, close button 4), then shows the page's range from phaseRanges.
	 * phase must be 0..4 or the table lookup throws.
	 */
	private void showPhase(final int phase) {
		this.phase = phase;
		for (int i = 0; i < 117; ++i) {
			this.children[i].setActive(false);
		}
		this.getButton(116).setActive(true);
		this.getPanel(2).setActive(true);
		this.getPanel(1).setActive(true);
		this.getLabel(3).setActive(true);
		this.getButton(74).setActive(true);
		this.getButton(75).setActive(true);
		this.getButton(76).setActive(true);
		this.getButton(4).setActive(true);
		this.getButton(77).setActive(true);
		// Tab buttons that fall inside a page range, such as 74..76 for page 2, are simply set
		// active a second time.
		for (int j = DebugMenu.phaseRanges[this.phase][0]; j <= DebugMenu.phaseRanges[this.phase][1]; ++j) {
			this.children[j].setActive(true);
		}
	}

	/**
	 * Changes the sign on the six step buttons of one group to match the direction. A button that
	 * already shows the old sign has it swapped, so "-10" becomes "+10" when turning forward; a
	 * button without the old sign gets the new sign put in front, which is how onSuspend adds the
	 * first "+".
	 */
	private void updateSignLabels(final boolean dates, final boolean forward) {
		int n;
		int i;
		// dates picks the date step buttons 17..22; otherwise the time step buttons 10..15.
		if (dates) {
			n = 22;
			i = 17;
		} else {
			n = 15;
			i = 10;
		}
		// 45 is '-', 43 is '+'
		final char oldSign = (char) (forward ? 45 : 43);
		final char newSign = (char) (forward ? 43 : 45);
		while (i <= n) {
			final TextItemSprite button = this.getButton(i);
			final String text = button.getText();
			button.setText((text.indexOf(oldSign) >= 0) ? text.replace(oldSign, newSign) : (newSign + text));
			++i;
		}
	}

	/**
	 * Like cycleCity, but keeps the index and only clamps -1 to 0 when accidents exist, so a stale
	 * -1 left by an empty list never reaches the get call.
	 */
	private void refreshCity() {
		if (AccidentManager.getInstance().allAccidents.size() == 0) {
			this.cityIndex = -1;
			this.getLabel(41).setText("Not available");
		} else {
			if (this.cityIndex < 0) {
				this.cityIndex = 0;
			}
			this.getLabel(45).setText(AccidentManager.getInstance().allAccidents.get(this.cityIndex).getTitle());
		}
	}

	/**
	 * Button 68 shows "Off" while the current city reports an active transition and "On"
	 * otherwise; case 68 of onHit flips that state and calls this again.
	 */
	private void refreshFlagLabel() {
		this.getButton(68).setText(CityManager.getInstance().currentCity.isTransitionActive() ? "Off" : "On");
	}

	/**
	 * Relabels the XP page; the two step buttons show the sign of increaseXp with fixed sizes 10
	 * and 50, e.g. "-50" when decreasing.
	 */
	private void refreshXpLabels() {
		String labelText;
		String string;
		if (this.increaseXp) {
			labelText = "Increase XP";
			string = "+";
		} else {
			labelText = "Decrease XP";
			string = "-";
		}
		this.getLabel(30).setText(labelText);
		this.getButton(28).setText("+/-");
		this.getButton(27).setText(string + Integer.toString(10));
		this.getButton(29).setText(string + Integer.toString(50));
		this.getButton(49).setText("All");
	}

	/**
	 * The display name comes from table 44, column 3 at the resource id, passed through
	 * TextManager; label 54 shows the live amount, so it must be refreshed after each change.
	 */
	private void refreshResourceLabels() {
		final String text = TextManager.getText(OdsTables.getIntValue(44, 3, this.resourceIndex));
		String prefix;
		String string;
		if (this.increaseResource) {
			prefix = "Increase ";
			string = "+";
		} else {
			prefix = "Decrease ";
			string = "-";
		}
		final String string2 = prefix + text;
		this.getButton(51).setText("<");
		this.getButton(52).setText(">");
		this.getLabel(50).setText(string2);
		this.getLabel(54).setText(Integer.toString(Resources2.getResourceAmount(this.resourceIndex)));
		this.getButton(53).setText("+/-");
		this.getButton(55).setText(string + Integer.toString(1));
		this.getButton(56).setText(string + Integer.toString(100));
		this.getButton(57).setText(string + Integer.toString(1000));
		this.getButton(58).setText("nullify");
		this.getButton(70).setText("Show GLAds");
		this.getButton(24).setText("Sim Orders");
	}

	/**
	 * Date getters give local time fields; getMonth counts from 0 and getYear from 1900, hence the
	 * +1 and +1900, so January shows as month 1. Minutes and seconds are printed without zero
	 * padding.
	 */
	private void refreshClock() {
		this.currentTime.setTime(TimerManager.getCurrentTime());
		this.getLabel(7).setText(this.currentTime.getHours() + ":" + this.currentTime.getMinutes() + ":" + this.currentTime.getSeconds());
		this.getLabel(8).setText(this.currentTime.getDate() + "." + (1 + this.currentTime.getMonth()) + "." + (1900 + this.currentTime.getYear()));
	}

	@Override
	public void onHit(final int n) {
		switch (n) {
		default: {
			break;
		}
		case 9: {
			this.forwardHours = !this.forwardHours;
			this.updateSignLabels(false, this.forwardHours);
			break;
		}
		case 10: {
			// Offsets are in milliseconds, as case 19 shows by passing a Date difference; 3600000
			// is one hour and 36000000 ten hours.
			TimerManager.advanceTime(this.forwardHours ? 3600000 : -3600000);
			break;
		}
		case 11: {
			TimerManager.advanceTime(this.forwardHours ? 36000000 : -36000000);
			break;
		}
		case 12: {
			// Minute steps: 60000 ms is one minute, 600000 ten minutes.
			TimerManager.advanceTime(this.forwardHours ? 60000 : -60000);
			break;
		}
		case 13: {
			TimerManager.advanceTime(this.forwardHours ? 600000 : -600000);
			break;
		}
		case 14: {
			// Second steps: 1000 ms is one second, 10000 ten seconds.
			TimerManager.advanceTime(this.forwardHours ? 1000 : -1000);
			break;
		}
		case 15: {
			TimerManager.advanceTime(this.forwardHours ? 10000 : -10000);
			break;
		}
		case 16: {
			this.forwardDates = !this.forwardDates;
			this.updateSignLabels(true, this.forwardDates);
			break;
		}
		case 17: {
			// Day steps: 86400000 ms is one day, 864000000 ten days.
			TimerManager.advanceTime(this.forwardDates ? 86400000 : -86400000);
			break;
		}
		case 18: {
			TimerManager.advanceTime(this.forwardDates ? 864000000 : -864000000);
			break;
		}
		case 19: {
			// Shifts by one calendar month through Date instead of a fixed offset, so month
			// lengths are handled. Going forward from December, n2 is 12, the year goes up and the
			// month becomes 0. Going back from January, n2 is -1 and Date's lenient setMonth turns
			// that into December of the previous year.
			final Date date = new Date(this.currentTime.getTime());
			final int n2 = this.currentTime.getMonth() + (this.forwardDates ? 1 : -1);
			if (n2 > 11) {
				date.setYear(this.currentTime.getYear() + (this.forwardDates ? 1 : -1));
			}
			date.setMonth(n2 % 12);
			TimerManager.advanceTime(date.getTime() - this.currentTime.getTime());
			break;
		}
		case 20: {
			final Date date2 = new Date(this.currentTime.getTime());
			// Ten-month step with the same scheme: forward from June (5) gives 15, so the year
			// goes up and the month is 3 (April). Backward from March (2) gives -8, which setMonth
			// rolls into May of the previous year.
			final int n3 = this.currentTime.getMonth() + (this.forwardDates ? 10 : -10);
			if (n3 > 11) {
				date2.setYear(this.currentTime.getYear() + (this.forwardDates ? 1 : -1));
			}
			date2.setMonth(n3 % 12);
			TimerManager.advanceTime(date2.getTime() - this.currentTime.getTime());
			break;
		}
		case 21: {
			// Year steps go through Date, so the offset follows the calendar, including leap days.
			final Date date3 = new Date(this.currentTime.getTime());
			date3.setYear(this.currentTime.getYear() + (this.forwardDates ? 1 : -1));
			TimerManager.advanceTime(date3.getTime() - this.currentTime.getTime());
			break;
		}
		case 22: {
			final Date date4 = new Date(this.currentTime.getTime());
			date4.setYear(this.currentTime.getYear() + (this.forwardDates ? 10 : -10));
			TimerManager.advanceTime(date4.getTime() - this.currentTime.getTime());
			break;
		}
		case 23: {
			// Clearing the offset directly drops all earlier time shifts at once.
			TimerManager.timeOffset = 0L;
			break;
		}
		case 24: {
			OrderSimulator.simulateOrders();
			break;
		}
		case 25: {
			CityManager.getInstance().currentCity.levelTimer = 0;
			break;
		}
		case 26: {
			// Adds exactly the gap between the current level's cost and the current XP; with a
			// cost of 500 and 320 XP this adds 180, which leaves XP equal to the cost.
			Resources2.applyResourceGain(0, Progression.getLevelCost(Progression.getLevel()) - Resources2.getResourceAmount(0));
			// Each XP or resource change is followed by onItemChanged for the same id so that
			// screen stays in sync.
			UpgradeMenu2.getInstance().onItemChanged(0);
			this.refreshXpLabels();
			break;
		}
		case 27: {
			Resources2.applyResourceGain(0, this.increaseXp ? 10 : (-10));
			UpgradeMenu2.getInstance().onItemChanged(0);
			this.refreshXpLabels();
			break;
		}
		case 28: {
			this.increaseXp = !this.increaseXp;
			this.refreshXpLabels();
			break;
		}
		case 29: {
			Resources2.applyResourceGain(0, this.increaseXp ? 50 : (-50));
			UpgradeMenu2.getInstance().onItemChanged(0);
			this.refreshXpLabels();
			break;
		}
		case 31: {
			final ArrayList<GameEntity> buildings = CityManager.getInstance().currentCity.buildings;
			// Calls finishRound on every BattleScene building whose current state is not a
			// TimedScene; other buildings are skipped.
			for (int size = buildings.size(), i = 0; i < size; ++i) {
				if (buildings.get(i) instanceof BattleScene) {
					final BattleScene battleScene = (BattleScene) buildings.get(i);
					if (!(battleScene.getCurrentState() instanceof TimedScene)) {
						battleScene.finishRound();
					}
				}
			}
			break;
		}
		case 32: {
			CityManager.getInstance().currentCity.reloadLevel(100);
			// Closing the menu after the reload shows the refilled city.
			this.resume();
			break;
		}
		case 33: {
			CityManager.getInstance().currentCity.reloadLevel(50);
			this.resume();
			break;
		}
		case 34: {
			DebugMenu.buildingLocksEnabled = !DebugMenu.buildingLocksEnabled;
			this.getButton(n).setText(DebugMenu.buildingLocksEnabled ? "ON" : "OFF");
			break;
		}
		case 37: {
			final QuestManager instance = QuestManager.getInstance();
			// Flips the quest system's enabled flag and mirrors it on the button.
			instance.enabled = !instance.enabled;
			this.getButton(n).setText(QuestManager.getInstance().enabled ? "On" : "Off");
			break;
		}
		case 39: {
			GameConfig.hapticEnabled = !GameConfig.hapticEnabled;
			this.getButton(n).setText(GameConfig.hapticEnabled ? "ON" : "OFF");
			break;
		}
		case 40: {
			((BoatControlSettingsMenu) ScreenManager.getScreen(7)).onBack();
			break;
		}
		case 42: {
			final AccidentManager instance2 = AccidentManager.getInstance();
			// Inverts the blocked state, and the button then reads "Off" while accidents are
			// blocked.
			if (instance2.accidentsBlocked) {
				instance2.setBlocked(false);
			} else {
				instance2.setBlocked(true);
			}
			this.getButton(n).setText(instance2.accidentsBlocked ? "Off" : "On");
			break;
		}
		case 44: {
			// Cycles 0, 1, 2, 0 and shows 1 to 3.
			++this.accidentLevel;
			if (this.accidentLevel > 2) {
				this.accidentLevel = 0;
			}
			this.getLabel(43).setText("lvl " + (this.accidentLevel + 1));
			break;
		}
		case 46: {
			this.cycleCity(true);
			break;
		}
		case 47: {
			this.cycleCity(false);
			break;
		}
		case 48: {
			// Refreshing first turns a -1 cityIndex into 0 when accidents exist, so activate gets
			// a valid index; any running accident is stopped before the new one starts.
			this.refreshCity();
			final AccidentManager instance3 = AccidentManager.getInstance();
			instance3.stopAccident();
			instance3.activate(this.cityIndex, false, this.accidentLevel);
			this.resume();
			break;
		}
		case 49: {
			// Gives 50 of each resource from 6 to 113, then larger fixed amounts of resources 3,
			// 4, 2 and 5; resources 0 and 1 are not changed.
			for (int j = 6; j < 114; ++j) {
				Resources2.applyResourceGain(j, 50);
				UpgradeMenu2.getInstance().onItemChanged(j);
			}
			Resources2.applyResourceGain(3, 500000);
			UpgradeMenu2.getInstance().onItemChanged(3);
			Resources2.applyResourceGain(4, 50000);
			UpgradeMenu2.getInstance().onItemChanged(4);
			Resources2.applyResourceGain(2, 5000);
			UpgradeMenu2.getInstance().onItemChanged(2);
			Resources2.applyResourceGain(5, 9000);
			UpgradeMenu2.getInstance().onItemChanged(5);
			break;
		}
		case 51: {
			this.cycleResource(false);
			this.refreshResourceLabels();
			break;
		}
		case 52: {
			this.cycleResource(true);
			this.refreshResourceLabels();
			break;
		}
		case 53: {
			this.increaseResource = !this.increaseResource;
			this.refreshResourceLabels();
			break;
		}
		case 55: {
			// For resource 1 the signed amount goes to MinigameController.spawnBoat instead of
			// applyResourceGain; every other id goes through Resources2 and onItemChanged. Cases
			// 56 and 57 do the same with 100 and 1000.
			final int n4 = this.increaseResource ? 1 : (-1);
			if (this.resourceIndex == 1) {
				MinigameController.spawnBoat(n4);
			} else {
				Resources2.applyResourceGain(this.resourceIndex, n4);
				UpgradeMenu2.getInstance().onItemChanged(this.resourceIndex);
			}
			this.refreshResourceLabels();
			break;
		}
		case 56: {
			final int n5 = this.increaseResource ? 100 : (-100);
			if (this.resourceIndex == 1) {
				MinigameController.spawnBoat(n5);
			} else {
				Resources2.applyResourceGain(this.resourceIndex, n5);
				UpgradeMenu2.getInstance().onItemChanged(this.resourceIndex);
			}
			this.refreshResourceLabels();
			break;
		}
		case 57: {
			final int n6 = this.increaseResource ? 1000 : (-1000);
			if (this.resourceIndex == 1) {
				MinigameController.spawnBoat(n6);
			} else {
				Resources2.applyResourceGain(this.resourceIndex, n6);
				UpgradeMenu2.getInstance().onItemChanged(this.resourceIndex);
			}
			this.refreshResourceLabels();
			break;
		}
		case 58: {
			// Sets the amount outright instead of adding a negative gain.
			Resources2.setResourceAndNotify(this.resourceIndex, 0);
			UpgradeMenu2.getInstance().onItemChanged(this.resourceIndex);
			this.refreshResourceLabels();
			break;
		}
		case 59: {
			// The debug menu is closed before City News is queued to launch.
			this.resume();
			ScreenManager.getInstance().queueLaunch(CityNewsMenu.getInstance());
			break;
		}
		case 60: {
			PromoManager.getInstance().requestFeed();
			break;
		}
		case 61: {
			CityManager.getInstance().currentCity.statusTracker.reveal();
			break;
		}
		case 64: {
			SoundManager.setMuted(!SoundManager.isMuted());
			this.getButton(n).setText(SoundManager.isMuted() ? "Off" : "On");
			break;
		}
		case 65: {
			ItemGroup.setActive(!ItemGroup.isActive());
			this.getButton(n).setText(ItemGroup.isActive() ? "On" : "Off");
			break;
		}
		case 4: {
			// Close button: stops this screen and schedules its removal from input handling.
			this.setRunningState(false);
			InputManager.scheduleRemoval(this);
			break;
		}
		case 67: {
			this.resume();
			QuestDebugPopup.getInstance().onBack();
			break;
		}
		case 68: {
			final GameWorld currentCity = CityManager.getInstance().currentCity;
			// b is the desired new state, the inverse of the current transition flag.
			final boolean b = !CityManager.getInstance().currentCity.isTransitionActive();
			dialogUpdate: {
				if (currentCity.dialog == null) {
					// Nothing to switch off when there is no dialog yet
					if (!b) {
						break dialogUpdate;
					}
					// Creates the dialog when it is missing and about to be enabled, so the calls
					// after this block always have a dialog.
					currentCity.openDialog(true);
				}
				currentCity.dialog.setEnabled(b);
				// Every change, on or off, runs through a new FadeOutState on the dialog.
				currentCity.dialog.setState(new FadeOutState(currentCity.dialog, false));
			}
			this.refreshFlagLabel();
			break;
		}
		case 70: {
			this.setRunningState(false);
			((AdTestScreen) ScreenManager.getScreen(83)).onBack();
			break;
		}
		case 71: {
			SaveManager.resetStorage();
			break;
		}
		case 72: {
			// Zeroes the first recorded cloud sync time in CloudSaveManager.
			CloudSaveManager.getInstance().lastSyncTimes[0] = 0L;
			break;
		}
		case 73: {
			RestartScreen.getInstance().onBack();
			break;
		}
		case 74: {
			this.showPhase(0);
			break;
		}
		case 75: {
			this.showPhase(1);
			break;
		}
		case 76: {
			this.showPhase(2);
			break;
		}
		case 77: {
			this.showPhase(3);
			break;
		}
		case 106: {
			// Recomputes the accident percentages, then writes them into the DebugMenu registered
			// as screen 6 rather than into this instance.
			final AccidentManager instance4 = AccidentManager.getInstance();
			instance4.recomputePercents();
			final DebugMenu debugMenu = (DebugMenu) ScreenManager.getScreen(6);
			debugMenu.getLabel(79).setText("" + instance4.mood0);
			debugMenu.getLabel(81).setText("" + instance4.mood1);
			debugMenu.getLabel(83).setText("" + instance4.mood2);
			// Truncates to three decimals: 0.12345 times 1000 is 123.45, cast to 123, divided back
			// to 0.123.
			debugMenu.getLabel(85).setText("" + (int) (instance4.moodRatio * 1000.0f) / 1000.0f);
			TextManager.formatAndSend(instance4.accidentCount2, instance4.goodCount, debugMenu.getLabel(87));
			TextManager.formatAndSend(instance4.accidentCount1, instance4.goodCount, debugMenu.getLabel(89));
			TextManager.formatAndSend(instance4.accidentCount0, instance4.goodCount, debugMenu.getLabel(91));
			debugMenu.getLabel(93).setText("" + instance4.finalPercents[0] + "%");
			debugMenu.getLabel(95).setText("" + instance4.finalPercents[1] + "%");
			debugMenu.getLabel(97).setText("" + instance4.finalPercents[2] + "%");
			debugMenu.getLabel(99).setText("" + instance4.finalPercents[3] + "%");
			debugMenu.getLabel(101).setText("" + instance4.finalPercents[4] + "%");
			debugMenu.getLabel(103).setText("" + instance4.finalPercents[5] + "%");
			debugMenu.getLabel(105).setText("" + instance4.finalPercents[6] + "%");
			break;
		}
		case 110: {
			// zoomMin rises by 0.1 only while it is below zoomMax; the label rounds to one
			// decimal, which hides float drift from repeated steps.
			if (CameraController.zoomMin < CameraController.zoomMax) {
				CameraController.zoomMin += 0.1f;
			}
			this.getLabel(107).setText("Zoom min: " + String.format("%.1f", CameraController.zoomMin));
			break;
		}
		case 111: {
			// zoomMin falls only while it is above 0.2.
			if (CameraController.zoomMin > 0.2f) {
				CameraController.zoomMin -= 0.1f;
			}
			this.getLabel(107).setText("Zoom min: " + String.format("%.1f", CameraController.zoomMin));
			break;
		}
		case 112: {
			// zoomMax falls only while it is above zoomMin, so the two limits cannot cross by more
			// than one step.
			if (CameraController.zoomMax > CameraController.zoomMin) {
				CameraController.zoomMax -= 0.1f;
			}
			this.getLabel(108).setText("Zoom max: " + String.format("%.1f", CameraController.zoomMax));
			break;
		}
		case 113: {
			// FOV moves by 0.5 per tap, and the label shows the value the city view reports after
			// adjusting.
			CityManager.getInstance().cityView.adjustFov(-0.5f);
			this.getLabel(109).setText("FOV: " + Float.toString(CityManager.getInstance().cityView.fovDegrees));
			break;
		}
		case 114: {
			// zoomMax rises only while it is below 1.0.
			if (CameraController.zoomMax < 1.0f) {
				CameraController.zoomMax += 0.1f;
			}
			this.getLabel(108).setText("Zoom max: " + String.format("%.1f", CameraController.zoomMax));
			break;
		}
		case 115: {
			CityManager.getInstance().cityView.adjustFov(0.5f);
			this.getLabel(109).setText("FOV: " + Float.toString(CityManager.getInstance().cityView.fovDegrees));
			break;
		}
		case 116: {
			this.showPhase(4);
			break;
		}
		}
	}

	@Override
	public void onBack() {
		// Each reopen starts on the first page, whatever page was last shown.
		super.onBack();
		this.showPhase(0);
	}

	@Override
	public void update(final int n, final int n2, final int n3) {
		// The clock labels and currentTime follow the game clock, so the month and year steps use
		// a fresh base.
		super.update(n, n2, n3);
		this.refreshClock();
	}

	@Override
	public void onSuspend() {
		// Shows the device profile name, or "High" when it is null.
		if (DeviceProfile.getProfileName() != null) {
			this.getLabel(3).setText("Profiler:" + DeviceProfile.getProfileName());
		} else {
			this.getLabel(3).setText("Profiler:High");
		}
		this.getLabel(69).setText("Show Rain");
		this.refreshFlagLabel();
		this.getLabel(36).setText("Quests");
		this.getButton(37).setText("On");
		this.getLabel(62).setText("Mute music");
		this.getButton(64).setText("On");
		this.getLabel(41).setText("Accidents");
		this.getButton(42).setText(AccidentManager.getInstance().accidentsBlocked ? "Off" : "On");
		this.getButton(47).setText("<");
		this.getButton(46).setText(">");
		this.getButton(48).setText("Start");
		this.getButton(44).setText(">");
		this.getLabel(43).setText("lvl " + (this.accidentLevel + 1));
		// Clamps cityIndex and shows the selected accident title before any Start tap.
		this.refreshCity();
		this.getLabel(66).setText("Quest Cheat");
		this.getButton(67).setText("F");
		this.getLabel(35).setText("Building locks");
		this.getButton(34).setText(DebugMenu.buildingLocksEnabled ? "ON" : "OFF");
		this.refreshXpLabels();
		this.refreshResourceLabels();
		this.refreshClock();
		this.getButton(16).setText("+/-");
		this.getButton(9).setText("+/-");
		// Both groups start in the forward direction, which adds "+" to each step button that has
		// no sign yet.
		this.updateSignLabels(false, true);
		this.updateSignLabels(true, true);
		this.getLabel(38).setText("Show FPS");
		this.getButton(39).setText(GameConfig.hapticEnabled ? "ON" : "OFF");
		this.getButton(116).setText("FOV/ZOOM");
		// Zoom and FOV labels use the same formats as the zoom and FOV cases in onHit.
		this.getLabel(107).setText("Zoom min: " + String.format("%.1f", CameraController.zoomMin));
		this.getLabel(108).setText("Zoom max: " + String.format("%.1f", CameraController.zoomMax));
		this.getLabel(109).setText("FOV: " + Float.toString(CityManager.getInstance().cityView.fovDegrees));
		this.getButton(4).setText("X");
		this.getButton(40).setText("Minigame");
		this.getButton(32).setText("Fill In City");
		this.getButton(33).setText("Fill 50%");
		this.getButton(31).setText("Upgrade Buildings");
		this.getButton(59).setText("City News");
		this.getButton(25).setText("Next Daytime");
		this.getButton(26).setText("Level Up");
		this.getButton(71).setText("Reset Profile");
		this.getButton(73).setText("Reset with clouds");
		this.getButton(65).setText(ItemGroup.isActive() ? "On" : "Off");
		this.getLabel(63).setText("Hide icons");
		this.getButton(77).setText("AGS");
		this.getButton(106).setText("UPDATE AGS");
		this.getLabel(78).setText("MPV Entertainment");
		this.getLabel(80).setText("MPV Industrial");
		this.getLabel(82).setText("MPV Technology");
		this.getLabel(84).setText("MUC");
		this.getLabel(86).setText("Uncovered by Police");
		this.getLabel(88).setText("Uncovered by Firedep");
		this.getLabel(90).setText("Uncovered by Hospital");
		// AGS value labels show "-" until UPDATE AGS (button 106) fills them.
		this.getLabel(79).setText("-");
		this.getLabel(81).setText("-");
		this.getLabel(83).setText("-");
		this.getLabel(85).setText("-");
		this.getLabel(87).setText("-");
		this.getLabel(89).setText("-");
		this.getLabel(91).setText("-");
		this.getLabel(92).setText("Entertainment accidents");
		this.getLabel(94).setText("Industrial accidents");
		this.getLabel(96).setText("Technology accidents");
		this.getLabel(98).setText("Police accidents");
		this.getLabel(100).setText("Firedep accidents");
		this.getLabel(102).setText("Hospital accidents");
		this.getLabel(104).setText("Good accidents");
		this.getLabel(93).setText("-");
		this.getLabel(95).setText("-");
		this.getLabel(97).setText("-");
		this.getLabel(99).setText("-");
		this.getLabel(101).setText("-");
		this.getLabel(103).setText("-");
		this.getLabel(105).setText("-");
		this.getButton(60).setText("Reload IAP Packs");
		this.getButton(61).setText("Show Social Ship");
		this.getButton(72).setText("Push saves");
	}
}
