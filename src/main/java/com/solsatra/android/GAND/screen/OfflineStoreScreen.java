/*
 * Runs a store screen that lists catalog items as MissionSlot entries in a horizontally scrolling
 * list, with one tab button per mode (0 to 3). The open methods (onOpen, openWithItem,
 * openSecondTab, openThirdTab) set the static currentMode, call setupButtons to take over input
 * and scene from UpgradeMenu2, and call buildScreen to fill itemList. buildScreen fills modes 0 to
 * 2 through populateItems and mode 3 through its own loop; it then centres the list on a target
 * item. populateItems and refreshItemStates call updateAvailability, which reads usageCounts, so
 * buildUsageCounts runs before them. onHit turns tab presses into mode changes through slotTable;
 * resume tears the screen down through rebuildScreen; update animates the highlight sprite and a
 * pulsing label.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CatalogIndex;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.ItemProgress;
import com.solsatra.android.GAND.accident.LayerManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.ItemGroup;
import com.solsatra.android.GAND.board.StateData;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.economy.ResourceGoal;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.scene.VideoBubbleScreen;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.sns.GameConfig;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.BatchRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Screen whose item list is replaced on each build; currentMode and slotTable are static, so every
 * instance shares them and they keep their values between openings.
 */
public final class OfflineStoreScreen extends GroupNode {
	private TextItemSprite selectedTab;
	/**
	 * Mode of the shown tab, 0 to 3; also chooses the tab label pair in selectSlot and the rows
	 * read from slotTable in onHit.
	 */
	private static int currentMode;
	/**
	 * When true, onHit ignores every button except 8, and populateItems attaches the highlight
	 * sprite to the slot of selectedItemId.
	 */
	private boolean fromInventory;
	/**
	 * Latch so that only the first slot reporting selected during populateItems sets
	 * selectedItemId; onOpen clears it.
	 */
	private boolean selectionMade;
	private boolean useSelected;
	/**
	 * Item id to centre on and highlight; -1 means none, and buildScreen skips centring for
	 * negative ids.
	 */
	private int selectedItemId;
	private LinearLayout itemList;
	/**
	 * Cache from item type (column 26) to the available item ids of screen 74; built on the first
	 * populateItems call, and nothing in this class resets it.
	 */
	private HashMap<Integer, ArrayList<Integer>> itemsByType;
	/**
	 * Rows of {tab button id, enabled flag (1 = enabled), mode}, filled in the static block.
	 */
	private static int[][] slotTable;
	/**
	 * Alpha of label 6; update moves it in steps of 20 between 255 and -5 while the label has
	 * text.
	 */
	private int pulseAlpha;
	private int pulseStep;
	/**
	 * Countdown of the highlight slide; update subtracts its elapsed-time argument each frame, and
	 * resetSlide sets it together with slideDuration.
	 */
	private int slideFramesLeft;
	private int slideDuration;
	/**
	 * Sprite taken from the highlighted slot; while it is non-null, update animates it.
	 * rebuildScreen sets it back to null.
	 */
	private SpriteView highlightEffect;
	/**
	 * Per item id, how many buildings in the current city have that entityId and a column-104 mask
	 * of 0 or more; updateAvailability reads it as targetIndex.
	 */
	private HashMap<Integer, Integer> usageCounts;
	/**
	 * Per entityId, how many buildings have a column-26 mask equal to 8.
	 */
	public HashMap<Integer, Integer> typeCounts;
	/**
	 * True while a building is being placed; it stops the dimming in draw, blocks touch moves and
	 * makes canScroll measure from sprite 4.
	 */
	public boolean placingItem;
	/**
	 * When true, update shows sprite 34 and label 35 with the remaining catalog time, unless the
	 * catalog is expired.
	 */
	boolean hasInventory;
	/**
	 * Horizontal and vertical end offsets of the highlight slide, set once in the static block.
	 */
	private static final int slideDistancePos;
	private static final int slideDistanceNeg;

	/**
	 * Takes its size from fields 6 and 7 of element 3's data; the pulse starts at full alpha and
	 * turns downward on the first update.
	 */
	public OfflineStoreScreen(final int id, final short[][] data) {
		super(id, data);
		this.placingItem = false;
		this.pulseAlpha = 255;
		this.pulseStep = 5;
		this.slideFramesLeft = 0;
		this.slideDuration = 0;
		this.highlightEffect = null;
		this.usageCounts = new HashMap<Integer, Integer>();
		this.typeCounts = new HashMap<Integer, Integer>(3);
		this.width = this.getElement(3).data[6];
		this.height = this.getElement(3).data[7];
		this.setEffects(22, 30);
	}

	/**
	 * Counts units by entityId; a key not yet present starts at 1, so two units with id 7 leave
	 * {7: 2}.
	 */
	private static void incrementCount(final Unit unit, final HashMap<Integer, Integer> map) {
		final int key = unit.entityId;
		int value;
		if (map.containsKey(key)) {
			value = map.get(key);
			map.put(key, value + 1);
		} else {
			map.put(key, 1);
		}
	}

	/**
	 * Builds a slot for each available item of the given type that has column 43 equal to 0 and an
	 * active catalog goal, and sorts it into a paused or an unpaused list. Unpaused slots are
	 * added first unless skipUnavailable is set; paused slots are added only when addAvailable is
	 * set. The method returns true when it added paused slots, else true only when there were
	 * none, so buildScreen can learn whether a second paused-only pass is needed.
	 */
	private boolean populateItems(final int type, final boolean addAvailable, final boolean skipUnavailable) {
		// Counts must be fresh before updateAvailability reads usageCounts in the loop below.
		this.buildUsageCounts();
		if (this.itemsByType == null) {
			ItemProgress.getInstance();
			final List<Integer> list = ItemProgress.getAvailableLevels(74);
			final int size = list.size();
			this.itemsByType = new HashMap<Integer, ArrayList<Integer>>();
			int i = 0;
			while (i < size) {
				final int itemId = list.get(i);
				final int itemType = OdsTables.getIntValue(0, 26, itemId);
				if (!this.itemsByType.containsKey(itemType)) {
					this.itemsByType.put(itemType, new ArrayList<Integer>());
				}
				this.itemsByType.get(itemType).add(itemId);
				++i;
			}
		}
		final ArrayList<MissionSlot> pausedSlots = new ArrayList<MissionSlot>();
		final ArrayList<MissionSlot> otherSlots = new ArrayList<MissionSlot>();
		// Only types present in the available list have an entry, so a type with no available
		// item has no entry and adds nothing.
		final ArrayList<Integer> typeItems = this.itemsByType.get(type);
		final int itemCount = typeItems == null ? 0 : typeItems.size();
		for (int j = 0; j < itemCount; ++j) {
			final int itemId = typeItems.get(j);
			if (OdsTables.getIntValue(0, 26, itemId) == type) {
				final String itemName = OdsTables.getStringValue(0, 0, itemId);
				final ResourceGoal goal = CatalogIndex.getInstance().findItem(itemName);
				if (OdsTables.getIntValue(0, 43, itemId) == 0 && goal.active) {
					final MissionSlot slot = (MissionSlot) MissionSlot.create().setHighlighted(true);
					final StateData sd = new StateData();
					// tickCount carries the item id; buildScreen and the highlight check match
					// selectedItemId against it.
					sd.tickCount = itemId;
					sd.label = itemName;
					sd.slotIndex = 0;
					sd.lastStep = OdsTables.getIntValue(0, 33, itemId);
					sd.flipX = (OdsTables.getIntValue(0, 16, itemId) == 1);
					if (Unit.isUnlocked(itemId)) {
						sd.flipY = true;
					}
					sd.prevIndex = OdsTables.getIntValue(0, 25, itemId);
					final int baseValue = (int) Unit.getValue(itemId, 0);
					sd.frameDelays[3] = baseValue;
					final int firstDelay = OdsTables.getIntValue(0, 68, itemId);
					sd.frameDelays[0] = firstDelay;
					sd.posX = (int) (OdsTables.getIntValue(0, 47, itemId) * GameConfig.getInstance().getPopulationCapMultiplier(0));
					sd.typeId = OdsTables.getIntValue(0, 27, itemId);
					GeomUtil.secondsToMillis(OdsTables.getIntValue(0, 62, itemId));
					sd.repeatCount = GeomUtil.secondsToMillis(OdsTables.getIntValue(0, 9, itemId));
					sd.phase = OdsTables.getIntValue(0, 19, itemId);
					if (OdsTables.getIntValue(0, 26, itemId) == 8) {
						// Only for type 8 items: column 94 doubled plus column 1, so 3 and 1 give
						// 7.
						sd.slotCount = (OdsTables.getIntValue(0, 94, itemId) << 1) + OdsTables.getIntValue(0, 1, itemId);
					}
					sd.rotation = Unit.getValue(itemId, 0);
					sd.scale = OdsTables.getFloatValue(0, 44, itemId);
					final int queueIndex = OdsTables.getIntValue(0, 134, itemId);
					final float speed = OdsTables.getFloatValue(0, 135, itemId);
					sd.queueIndex = queueIndex;
					sd.speed = speed;
					boolean paused = false;
					// With building locks off, paused stays false, so every slot goes to the
					// unpaused list.
					if (DebugMenu.buildingLocksEnabled) {
						ItemProgress.getInstance();
						final boolean active = ItemProgress.isActive(itemId);
						ItemProgress.getInstance();
						final boolean hasLimit = ItemProgress.hasLimit(itemId);
						ItemProgress.getInstance();
						final boolean hasExpiry = ItemProgress.hasExpiry(itemId);
						final boolean available = this.updateAvailability(sd);
						ItemProgress.getInstance();
						final boolean timeReady = ItemProgress.isTimeReady(itemId);
						// In tutorial mode, the only slot left unpaused is the selected item with
						// all five checks false; outside it, any true check pauses the slot.
						if (QuestManager.getTutorialMode()) {
							if (!active && !hasLimit && !timeReady && !hasExpiry && !available && this.selectedItemId == itemId) {
								paused = false;
							} else {
								paused = true;
							}
						} else if (active || hasLimit || hasExpiry || available || timeReady) {
							paused = true;
						} else {
							paused = false;
						}
						// posY and the flags follow the first true check in the order limit,
						// expiry, active, time-ready; a limited item reads column 27 of the row
						// named in its column 42.
						if (hasLimit) {
							sd.posY = OdsTables.getIntValue(0, 27, OdsTables.getIntValue(0, 42, itemId));
						} else if (hasExpiry) {
							final int linkedId = OdsTables.getIntValue(0, 24, itemId);
							sd.posY = OdsTables.getIntValue(0, 27, linkedId);
							sd.layer = linkedId;
						} else if (active) {
							sd.fired = true;
						} else if (timeReady) {
							sd.completed = true;
						}
						sd.paused = paused;
					}
					slot.setMission(sd, false);
					// setMission can mark the state selected; the first such slot becomes the
					// selection until onOpen clears selectionMade.
					if (sd.selected && !this.selectionMade) {
						this.selectedItemId = itemId;
						this.selectionMade = true;
					}
					if (paused) {
						// In tutorial mode, paused slots other than item 6 are dropped entirely
						// rather than listed.
						if (!QuestManager.getTutorialMode() || sd.tickCount == 6) {
							pausedSlots.add(slot);
						}
					} else {
						otherSlots.add(slot);
						// The highlight goes on the unpaused slot of the selected item, copies
						// that item's model and flips, and starts a slide in update.
						if ((this.fromInventory || QuestManager.getTutorialMode()) && this.selectedItemId == sd.tickCount) {
							final EffectWidget effectWidget = slot.getChildEffect(2);
							(this.highlightEffect = slot.getSpriteView(11)).setActive(true);
							this.highlightEffect.setModel(OdsTables.toShort(sd.lastStep), -1);
							this.highlightEffect.flagA = sd.flipX;
							if (sd.flipY) {
								this.highlightEffect.flagB = true;
							}
							this.highlightEffect.setPosition(effectWidget.getX(), effectWidget.getY());
							this.highlightEffect.setKeys(MissionSlot.create().bounds);
							this.resetSlide(2000);
						}
					}
				}
			}
		}
		if (!skipUnavailable) {
			for (int size3 = otherSlots.size(), k = 0; k < size3; ++k) {
				this.itemList.addChild(otherSlots.get(k));
			}
		}
		boolean result;
		if (addAvailable) {
			for (int size4 = pausedSlots.size(), l = 0; l < size4; ++l) {
				this.itemList.addChild(pausedSlots.get(l));
			}
			result = true;
		} else {
			// Without addAvailable, the result is true only when no paused slot was found.
			result = (pausedSlots.size() <= 0);
		}
		return result;
	}

	/**
	 * Fills targetIndex, stepIndex and frameIndex of the state and returns whether the item counts
	 * as available. With locks on, the result is targetIndex >= stepIndex when a step exists, else
	 * whether the time cost exceeds the player level. For example, 2 matching buildings and a
	 * stepIndex of 2 give true.
	 */
	private boolean updateAvailability(final StateData sd) {
		boolean flag = false;
		final int progressionId = OdsTables.getIntValue(0, 104, sd.tickCount);
		// Items with progression id -1 keep their stepIndex and targetIndex as they are.
		if (progressionId != -1) {
			if (this.usageCounts.containsKey(sd.tickCount)) {
				sd.targetIndex = this.usageCounts.get(sd.tickCount);
			} else {
				sd.targetIndex = 0;
			}
			final int table = 22;
			int level;
			// Row is level minus one, capped at 99: level 5 reads row 4, and level 150 reads row
			// 99.
			if (Progression.getLevel() <= 99) {
				level = Progression.getLevel() - 1;
			} else {
				level = 99;
			}
			sd.stepIndex = OdsTables.getIntValue(table, level, progressionId);
		}
		if (DebugMenu.buildingLocksEnabled) {
			if (sd.stepIndex >= 0) {
				flag = (sd.targetIndex >= sd.stepIndex);
			} else {
				ItemProgress.getInstance();
				flag = (ItemProgress.getTimeCost(sd.tickCount) > Progression.getLevel());
			}
			ItemProgress.getInstance();
			final int timeCost = ItemProgress.getTimeCost(sd.tickCount);
			// A time cost of -1 returns false and leaves frameIndex unchanged.
			if (timeCost == -1) {
				return false;
			}
			int requiredLevel = timeCost;
			// frameIndex becomes the larger of the required level and the time cost; required 4
			// and cost 6 give 6.
			if (sd.stepIndex >= 0) {
				ItemProgress.getInstance();
				requiredLevel = ItemProgress.getRequiredLevel(sd.tickCount, sd.targetIndex);
				if (requiredLevel <= timeCost) {
					requiredLevel = timeCost;
				}
			}
			sd.frameIndex = requiredLevel;
		}
		return flag;
	}

	/**
	 * Maps an item's type to the mode that lists it: types 0 to 3 map to themselves, and any other
	 * type, for example 8, maps to mode 2.
	 */
	public static int slotForType(final int n) {
		final int type = OdsTables.getIntValue(0, 26, n);
		int n2 = 2;
		switch (type) {
		case 0:
			n2 = 0;
			break;
		case 1:
			n2 = 1;
			break;
		case 3:
			n2 = 3;
			break;
		case 2:
			n2 = 2;
			break;
		}
		return n2;
	}

	/**
	 * Appends every slot of type n, unpaused ones first and then paused ones.
	 */
	private void refreshList(final int n) {
		this.populateItems(n, true, false);
	}

	/**
	 * Restarts the slide in update; both counters start at 2000, so the slide's progress begins at
	 * 0.
	 */
	private void resetSlide(final int slideDuration) {
		this.slideDuration = 2000;
		this.slideFramesLeft = 2000;
	}

	/**
	 * Makes button n the focused tab. Before switching, it shows the label pair for currentMode
	 * when that catalog slot is used, so callers set currentMode first. The pair id is (tab id -
	 * 14) * 4 + 20: mode 3 gives 32, showing sprite 32 and label 33 and hiding 30 and 31.
	 */
	private void selectSlot(final int n) {
		this.resetTabs();
		if (this.selectedTab != null) {
			if (CatalogIndex.getInstance().slotUsed[OfflineStoreScreen.currentMode]) {
				final int labelId = (tabButtonId(OfflineStoreScreen.currentMode) - 14 << 2) + 20;
				this.getSprite(labelId).setActive(true);
				this.getLabel(labelId + 1).setActive(true);
				this.getLabel(labelId + 1).setIndexText(16643);
				this.getSprite(labelId - 2).setActive(false);
				this.getLabel(labelId - 1).setActive(false);
			}
			this.selectedTab.setAltFocus(false);
		}
		this.selectedTab = this.getButton(n);
		this.selectedTab.setAltFocus(true);
		this.selectedTab.setSelected(false);
	}

	/**
	 * Modes 0 to 3 map to tab buttons 14 to 17; any other mode gives -1.
	 */
	private static int tabButtonId(final int n) {
		int n2 = -1;
		switch (n) {
		case 0:
			n2 = 14;
			break;
		case 1:
			n2 = 15;
			break;
		case 2:
			n2 = 16;
			break;
		case 3:
			n2 = 17;
			break;
		}
		return n2;
	}

	/**
	 * Only stores the mode; it takes effect at the next buildScreen or selectSlot.
	 */
	public static void setMode(final int n) {
		OfflineStoreScreen.currentMode = n;
	}

	/**
	 * Replaces itemList with a new layout, sets title label 2 for mode n and fills it; unknown
	 * modes leave it empty. The list then goes on page 1 of scroll child 7 and is centred on the
	 * target slot. When b is true and the slot is found, the pause overlay is shown.
	 */
	private void buildScreen(final int n, final int selectedItemId, final boolean b) {
		this.itemList = new LinearLayout(0);
		switch (n) {
		case 0: {
			getInstance().getLabel(2).setIndexText(16424);
			this.refreshList(0);
			// Mode 0 rechecks every slot after building so that slots newly reaching their step
			// show as paused.
			this.refreshItemStates();
			break;
		}
		case 1: {
			getInstance().getLabel(2).setIndexText(16425);
			this.refreshList(1);
			break;
		}
		case 3: {
			getInstance().getLabel(2).setIndexText(16427);
			ItemProgress.getInstance();
			// Mode 3 uses its own loop: a slot is paused when the item is active or its time cost
			// exceeds the player level, with no lock checks.
			final List<Integer> list = ItemProgress.getAvailableLevels(74);
			for (int size = list.size(), i = 0; i < size; ++i) {
				final int itemId = list.get(i);
				if (OdsTables.getIntValue(0, 26, itemId) == 3) {
					final String itemName = OdsTables.getStringValue(0, 0, itemId);
					final ResourceGoal goal = CatalogIndex.getInstance().findItem(itemName);
					if (OdsTables.getIntValue(0, 43, itemId) == 0 && goal.active) {
						final MissionSlot slot = (MissionSlot) MissionSlot.create().setHighlighted(true);
						ItemProgress.getInstance();
						final boolean active = ItemProgress.isActive(itemId);
						ItemProgress.getInstance();
						final boolean paused = active || ItemProgress.getTimeCost(itemId) > Progression.getLevel();
						final StateData sd = new StateData();
						sd.slotIndex = 0;
						sd.lastStep = OdsTables.getIntValue(0, 33, itemId);
						sd.flipX = (OdsTables.getIntValue(0, 16, itemId) == 1);
						if (Unit.isUnlocked(itemId)) {
							sd.flipY = true;
						}
						sd.prevIndex = OdsTables.getIntValue(0, 25, itemId);
						sd.label = OdsTables.getStringValue(0, 0, itemId);
						sd.typeId = OdsTables.getIntValue(0, 27, itemId);
						sd.frameIndex = OdsTables.getIntValue(0, 41, itemId);
						sd.paused = paused;
						sd.tickCount = itemId;
						sd.rotation = Unit.getValue(itemId, 0);
						sd.scale = OdsTables.getFloatValue(0, 44, itemId);
						slot.setMission(sd, true);
						this.itemList.addChild(slot);
					}
				}
			}
			break;
		}
		case 2: {
			getInstance().getLabel(2).setIndexText(16430);
			// Until quest 14 completes, item 65 comes first, and it is paused from inventory
			// unless item 54 is selected.
			if (!QuestManager.getInstance().getQuestById(14).completed) {
				this.buildUsageCounts();
				final String itemName = OdsTables.getStringValue(0, 0, 65);
				final ResourceGoal goal = CatalogIndex.getInstance().findItem(itemName);
				if (OdsTables.getIntValue(0, 43, 65) == 0 && goal.active) {
					final MissionSlot slot = (MissionSlot) MissionSlot.create().setHighlighted(true);
					ItemProgress.getInstance();
					final boolean active = ItemProgress.isActive(65);
					ItemProgress.getInstance();
					final boolean paused = active || ItemProgress.getTimeCost(65) > Progression.getLevel() || (this.fromInventory && this.selectedItemId != 54);
					final StateData state = new StateData();
					state.dirty = true;
					state.slotIndex = 0;
					state.lastStep = OdsTables.getIntValue(0, 33, 65);
					state.prevIndex = OdsTables.getIntValue(0, 25, 65);
					state.typeId = OdsTables.getIntValue(0, 27, 65);
					state.frameIndex = OdsTables.getIntValue(0, 41, 65);
					state.paused = paused;
					state.tickCount = 65;
					state.label = OdsTables.getStringValue(0, 0, 65);
					slot.setMission(state, false);
					this.itemList.addChild(slot);
				}
			}
			// Final order: item 65, unpaused type 2, all type 8, paused type 2 (the second pass
			// builds fresh slots and adds only paused ones), then all type 13.
			final boolean allUnlocked = this.populateItems(2, false, false);
			this.refreshList(8);
			if (!allUnlocked) {
				this.populateItems(2, true, true);
			}
			this.refreshList(13);
			break;
		}
		default: {
			break;
		}
		}
		final ScrollContainer scrollContainer = this.getScrollChild(7);
		scrollContainer.setSpacing(this.itemList.getWidth(), this.itemList.getHeight());
		scrollContainer.setPageContent(1, this.itemList);
		int targetId = selectedItemId;
		// When useSelected is set, the selectedItemId field wins over the argument.
		if (this.useSelected) {
			targetId = this.selectedItemId;
		}
		if (targetId >= 0) {
			MissionSlot missionSlot = null;
			// Finds the first slot whose tickCount equals the target.
			for (int i = 0; i < this.itemList.items.size(); ++i) {
				final MissionSlot candidate = (MissionSlot) this.itemList.getChild(i);
				if (candidate.mission.tickCount == targetId) {
					missionSlot = candidate;
					break;
				}
			}
			if (missionSlot != null) {
				// Centres the scroll on the slot's horizontal midpoint.
				this.getScrollChild(7).centerOn((int) missionSlot.position.x + missionSlot.getWidth() / 2, 0);
				if (b) {
					this.updatePause(true);
					if (QuestManager.getInstance().getQuestById(11).completed) {
						this.getButton(8).setUseAltImage(true);
						this.getButton(8).setSelected(false);
					}
				}
			}
		}
	}

	/**
	 * The screen registered under id 74 in ScreenManager.
	 */
	public static OfflineStoreScreen getInstance() {
		return (OfflineStoreScreen) ScreenManager.getScreen(74);
	}

	/**
	 * Takes over from UpgradeMenu2 in the order: pause the accident manager by 11, run the base
	 * onBack, swap the listener and scene, and resume the main menu. Each tab button then gets its
	 * look from slotTable: enabled buttons use the alt image and are unselected. activate later
	 * resumes by the same 11.
	 */
	private void setupButtons() {
		AccidentManager.getInstance().pauseBy(11);
		super.onBack();
		InputManager.replaceListener(UpgradeMenu2.getInstance(), this);
		ScreenManager.replaceScene(UpgradeMenu2.getInstance(), this);
		MainMenu.getInstance().resume();
		for (int i = 0; i < OfflineStoreScreen.slotTable.length; ++i) {
			final boolean enabled = OfflineStoreScreen.slotTable[i][1] == 1;
			this.getButton(OfflineStoreScreen.slotTable[i][0]).setUseAltImage(enabled);
			this.getButton(OfflineStoreScreen.slotTable[i][0]).setSelected(!enabled);
		}
		ItemGroup.setActive(false);
		if (CatalogIndex.getInstance().ready) {
			this.resetTabs();
		}
		PowerUpScene.getInstance().onBack();
	}

	/**
	 * Hides all eight sprite/label pairs 18 to 33, then shows pairs 18, 22, 26 and 30 for slots 0
	 * to 3 that are used; slotUsed needs at least four entries.
	 */
	private void resetTabs() {
		int n = 0;
		for (int i = 18; i <= 32; i += 2) {
			this.getSprite(i).setActive(false);
			this.getLabel(i + 1).setActive(false);
		}
		final boolean[] slotUsed = CatalogIndex.getInstance().slotUsed;
		for (int j = 18; j <= 32; j += 4) {
			if (slotUsed[n]) {
				this.getSprite(j).setActive(true);
				this.getLabel(j + 1).setActive(true);
				this.getLabel(j + 1).setIndexText(16643);
			}
			++n;
		}
	}

	/**
	 * True when the last touch Y is not above element 12, or above sprite 4 while placing.
	 */
	private boolean canScroll() {
		GuiElement guiElement = this.getElement(12);
		if (this.placingItem) {
			guiElement = this.getSprite(4);
		}
		return InputManager.getLastY() >= guiElement.getY();
	}

	/**
	 * Every building in the current city is cast to Unit; both maps are cleared first, so the
	 * counts never carry over between calls.
	 */
	private void buildUsageCounts() {
		this.usageCounts.clear();
		this.typeCounts.clear();
		final ArrayList<GameEntity> buildings = CityManager.getInstance().currentCity.buildings;
		for (int i = 0, size = buildings.size(); i < size; ++i) {
			final Unit unit = (Unit) buildings.get(i);
			if (unit.computeMask(26) == 8) {
				incrementCount(unit, this.typeCounts);
			}
			if (unit.computeMask(104) >= 0) {
				incrementCount(unit, this.usageCounts);
			}
		}
	}

	/**
	 * Opens mode 2. A running screen rebuilds its list; one not yet running only takes over with
	 * setupButtons. Button 8 is selected when opened from inventory, and completing quest 11
	 * overrides that.
	 */
	public final void openSecondTab(final boolean fromInventory) {
		OfflineStoreScreen.currentMode = 2;
		this.fromInventory = fromInventory;
		if (this.running) {
			this.buildScreen(OfflineStoreScreen.currentMode, this.selectedItemId, this.fromInventory);
		} else {
			this.setupButtons();
		}
		this.selectSlot(tabButtonId(OfflineStoreScreen.currentMode));
		if (QuestManager.getTutorialMode()) {
			this.updatePause(true);
		}
		this.selectSlot(16);
		this.getButton(8).setUseAltImage(!fromInventory);
		this.getButton(8).setSelected(fromInventory);
		if (QuestManager.getInstance().getQuestById(11).completed) {
			this.getButton(8).setUseAltImage(true);
			this.getButton(8).setSelected(false);
		}
		CityManager.getInstance().cityView.transitionEnabled = false;
	}

	/**
	 * Shifts each tab button horizontally by its own height: left when b is true, right when
	 * false.
	 */
	void slideTabs(final boolean b) {
		for (int length = OfflineStoreScreen.slotTable.length, i = 0; i < length; ++i) {
			final TextItemSprite textItemSprite = this.getButton(OfflineStoreScreen.slotTable[i][0]);
			textItemSprite.setOffsetX(textItemSprite.getX() + (b ? (-textItemSprite.getHeight()) : textItemSprite.getHeight()));
		}
	}

	@Override
	public final void resume() {
		super.resume();
		this.rebuildScreen();
	}

	public final void selectDefault(final int n) {
		// Sets item 54 as the selection for later builds.
		this.selectedItemId = 54;
	}

	@Override
	public final void onHit(final int n) {
		if (QuestManager.getInstance().getQuestById(11).completed && n == 8) {
			this.resume();
			MainMenu.getInstance().setShowMain(true);
			MainMenu.getInstance().setShowExtras(true);
		} else if (n != -1 && !this.fromInventory || n == 8) {
			switch (n) {
			case 8: {
				this.resume();
				break;
			}
			case 14:
			case 15:
			case 16:
			case 17: {
				final int length = OfflineStoreScreen.slotTable.length;
				int n2 = -1;
				for (int i = 0; i < length; ++i) {
					if (OfflineStoreScreen.slotTable[i][0] == n && OfflineStoreScreen.slotTable[i][1] == 1) {
						final int mode = OfflineStoreScreen.slotTable[i][2];
						if (OfflineStoreScreen.currentMode != mode) {
							QuestManager.getInstance().dispatchEvent(144, 0, 0, 0, 0);
							OfflineStoreScreen.currentMode = mode;
							this.buildScreen(OfflineStoreScreen.currentMode, -1, false);
							SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
							ItemSlotPanel.getInstance().showItem((StateData) null);
							n2 = n;
						}
					}
				}
				if (n2 != -1) {
					this.selectSlot(n2);
				}
				if (n == 16) {
					QuestManager.getInstance().dispatchEvent(113, 2, 0, 0, 0);
				}
				break;
			}
			default: {
				break;
			}
			}
		}
	}

	public final void onOpen(final int currentMode) {
		// Clears the selection state, takes over from UpgradeMenu2, locks the camera and stops the
		// accident manager; button 8 is selected only in tutorial mode, unless quest 11 is
		// complete.
		this.useSelected = false;
		this.selectionMade = false;
		this.selectedItemId = -1;
		this.fromInventory = false;
		OfflineStoreScreen.currentMode = currentMode;
		this.setupButtons();
		CityManager.getInstance();
		CameraController.setLocked(true);
		AccidentManager.getInstance().setActive(false);
		this.getButton(8).setSelected(QuestManager.getTutorialMode());
		this.getButton(8).setUseAltImage(!QuestManager.getTutorialMode());
		if (QuestManager.getInstance().getQuestById(11).completed) {
			this.getButton(8).setUseAltImage(true);
			this.getButton(8).setSelected(false);
		}
		this.selectSlot(tabButtonId(OfflineStoreScreen.currentMode));
		LayerManager.getInstance().pauseVisible();
		CityManager.getInstance().cityView.transitionEnabled = false;
	}

	@Override
	public final boolean onTouchDown(final float n, final float n2) {
		boolean handled = super.onTouchDown(n, n2);
		if (!this.placingItem) {
			handled |= this.canScroll();
			if (!handled) {
				CityManager.getInstance();
				CameraController.setLocked(false);
			}
		}
		return handled;
	}

	@Override
	public final void onBack() {
		this.onOpen(OfflineStoreScreen.currentMode);
	}

	@Override
	public final void activate(final boolean immediate, final boolean notify) {
		AccidentManager.getInstance().resumeBy(11);
		super.activate(immediate, notify);
	}

	@Override
	public final boolean onTouchMove(final float n, final float n2) {
		boolean handled = false;
		if (!this.placingItem) {
			CityManager.getInstance();
			if (CameraController.getLocked()) {
				handled = (super.onTouchMove(n, n2) | this.canScroll());
			}
		}
		return handled;
	}

	@Override
	public final boolean onTouchUp(final float n, final float n2) {
		if (!QuestManager.getTutorialMode()) {
			CityManager.getInstance();
			CameraController.setLocked(true);
		}
		for (int i = 0; i < this.itemList.items.size(); ++i) {
			final MissionSlot missionSlot = (MissionSlot) this.itemList.getChild(i);
			if (missionSlot.selected) {
				missionSlot.cancelSelection();
				break;
			}
		}
		return super.onTouchUp(n, n2) | this.canScroll();
	}

	/**
	 * Takes the mode from the item's type, and it always rebuilds, so the list is centred on the
	 * item; with fromInventory, buildScreen also shows the pause overlay.
	 */
	public final void openWithItem(final int selectedItemId, final boolean fromInventory) {
		OfflineStoreScreen.currentMode = slotForType(selectedItemId);
		this.selectedItemId = selectedItemId;
		this.fromInventory = fromInventory;
		if (!this.running) {
			this.setupButtons();
		}
		this.buildScreen(OfflineStoreScreen.currentMode, this.selectedItemId, this.fromInventory);
		this.getButton(8).setUseAltImage(!fromInventory);
		this.getButton(8).setSelected(fromInventory);
		if (QuestManager.getInstance().getQuestById(11).completed) {
			this.getButton(8).setUseAltImage(true);
			this.getButton(8).setSelected(false);
		}
		this.selectSlot(tabButtonId(OfflineStoreScreen.currentMode));
		CityManager.getInstance().cityView.transitionEnabled = false;
	}

	/**
	 * Same flow as openSecondTab for mode 3, but it keeps the given item id as the selection.
	 */
	public final void openThirdTab(final int selectedItemId, final boolean fromInventory) {
		OfflineStoreScreen.currentMode = 3;
		this.selectedItemId = selectedItemId;
		this.fromInventory = fromInventory;
		if (this.running) {
			this.buildScreen(OfflineStoreScreen.currentMode, this.selectedItemId, this.fromInventory);
		} else {
			this.setupButtons();
		}
		this.selectSlot(tabButtonId(OfflineStoreScreen.currentMode));
		this.getButton(8).setUseAltImage(!fromInventory);
		this.getButton(8).setSelected(fromInventory);
		if (QuestManager.getInstance().getQuestById(11).completed) {
			this.getButton(8).setUseAltImage(true);
			this.getButton(8).setSelected(false);
		}
		CityManager.getInstance().cityView.transitionEnabled = false;
	}

	@Override
	public final void update(final int n, final int n2, final int n3) {
		super.update(n, n2, n3);
		if ((this.highlightEffect != null || QuestManager.getInstance().getQuestById(1004).completed) && this.highlightEffect != null) {
			final EffectWidget effectWidget = ((MissionSlot) this.itemList.getChild(0)).getChildEffect(2);
			if (this.slideFramesLeft > 0) {
				final int offsetX = GLLib.lerp(0, OfflineStoreScreen.slideDistancePos, this.slideDuration, this.slideDuration - this.slideFramesLeft);
				final int offsetY = GLLib.lerp(0, OfflineStoreScreen.slideDistanceNeg, this.slideDuration, this.slideDuration - this.slideFramesLeft);
				final int alpha = GLLib.lerp(100, 155, this.slideDuration, this.slideFramesLeft);
				final float scale = GLLib.lerpFloat(1.0f, 0.5f, this.slideDuration, this.slideDuration - this.slideFramesLeft);
				this.slideFramesLeft -= n;
				this.highlightEffect.setPosition(offsetX + effectWidget.getX(), effectWidget.getY() + offsetY);
				this.highlightEffect.scaleFactor = scale;
				this.highlightEffect.setAlpha(alpha);
			} else {
				this.highlightEffect.setPosition(effectWidget.getX(), effectWidget.getY());
				this.highlightEffect.setAlpha(0);
				this.highlightEffect.scaleFactor = 1.0f;
				this.resetSlide(2000);
			}
		}
		final TextLabel textLabel = this.getLabel(6);
		// Label 6 pulses only while it holds text.
		if (textLabel.getText().length() > 0) {
			if (this.pulseAlpha >= 255) {
				this.pulseStep = -20;
			}
			if (this.pulseAlpha <= 0) {
				this.pulseStep = 20;
			}
			this.pulseAlpha += this.pulseStep;
			textLabel.setAlpha(this.pulseAlpha);
		}
		final boolean hasInventory = this.hasInventory;
		final AnimatedSprite animatedSprite = this.getSprite(34);
		final TextLabel textLabel2 = this.getLabel(35);
		textLabel2.setActive(hasInventory && !CatalogIndex.getInstance().isExpired());
		animatedSprite.setActive(hasInventory && !CatalogIndex.getInstance().isExpired());
		if (hasInventory) {
			textLabel2.setText(TextManager.formatDuration(CatalogIndex.getInstance().getRemainingTime()));
		}
	}

	@Override
	public final void onSuspend() {
		this.buildScreen(OfflineStoreScreen.currentMode, this.selectedItemId, this.fromInventory);
		super.onSuspend();
	}

	@Override
	protected final String getHelpText() {
		return "offline_store";
	}

	/**
	 * Closes the screen: drops any pending placement, hides the list, restores the main menu and
	 * the camera, drops the highlight and focused tab, resumes the item panel if running, and
	 * fires event 102 last.
	 */
	public void rebuildScreen() {
		this.clearPendingItem();
		this.getScrollChild(7).setActive(false);
		if (!QuestManager.getTutorialMode()) {
			MainMenu.getInstance().onBack();
		}
		if (QuestManager.getInstance().getQuestById(11).completed) {
			MainMenu.getInstance().onBack();
			MainMenu.getInstance().setShowMain(true);
			MainMenu.getInstance().setShowExtras(true);
			HintOverlay.getInstance().resume();
		}
		AccidentManager.getInstance().setActive(true);
		if (this.selectedTab != null) {
			this.selectedTab.setAltFocus(false);
			this.selectedTab = null;
		}
		GameWorld.getCamera();
		CameraController.setLocked(false);
		ItemGroup.setActive(true);
		this.highlightEffect = null;
		CityManager.getInstance().cityView.transitionEnabled = true;
		LayerManager.getInstance().resumeVisible();
		final ItemSlotPanel itemPanel = ItemSlotPanel.getInstance();
		if (itemPanel.running) {
			itemPanel.showItem((StateData) null);
			itemPanel.resume();
		}
		if (!QuestManager.getTutorialMode() || QuestManager.getInstance().getQuestById(11).completed) {
			PowerUpScene.getInstance().resume();
		}
		QuestManager.getInstance().dispatchEvent(102, 0, 0, 0, 0);
	}

	/**
	 * Does nothing when no building is pending. Otherwise it removes the building from the scene
	 * and runs its state's onExit, then gives the city a new VideoBubbleScreen and ends placing.
	 */
	public final void clearPendingItem() {
		final GameWorld currentCity = CityManager.getInstance().currentCity;
		final Unit pendingBuilding = currentCity.pendingBuilding;
		if (pendingBuilding != null) {
			pendingBuilding.removeFromScene();
			currentCity.pendingBuilding = null;
			GameWorld.getCamera();
			CameraController.setLocked(false);
			pendingBuilding.getCurrentState().onExit();
			currentCity.setScreen(new VideoBubbleScreen());
			this.placingItem = false;
		}
	}

	/**
	 * Recounts buildings, then reevaluates every slot. Only a slot that was unpaused, is now
	 * available and is paused after updateStatus gets its paused visuals.
	 */
	public final void refreshItemStates() {
		this.buildUsageCounts();
		for (int count = this.itemList.items.size(), i = 0; i < count; ++i) {
			final MissionSlot missionSlot = (MissionSlot) this.itemList.getChild(i);
			final StateData mission = missionSlot.mission;
			final boolean wasPaused = mission.paused;
			final boolean available = this.updateAvailability(mission);
			missionSlot.updateStatus();
			if (!wasPaused && available && mission.paused) {
				mission.paused = true;
				missionSlot.getSprite(5).setActive(!mission.hidden);
				missionSlot.getSprite(8).setSelected(true);
				missionSlot.getSpriteView(2).setSelected(true);
				missionSlot.getLabel(3).setSpacing(6);
			}
		}
	}

	/**
	 * Returns from placing to the list view. Button 8 is centred vertically on sprite 0: sprite y
	 * 100 and height 80 with a button height of 40 give 120.
	 */
	public final void resetView() {
		this.getScrollChild(7).setActive(true);
		this.getSprite(4).setActive(false);
		final AnimatedSprite animatedSprite = this.getSprite(0);
		animatedSprite.setActive(true);
		final TextItemSprite textItemSprite = this.getButton(8);
		textItemSprite.setOffsetY(animatedSprite.getY() + animatedSprite.getHeight() / 2 - textItemSprite.getHeight() / 2);
		this.getLabel(5).setActive(false);
		this.getLabel(6).setActive(false);
		this.getLabel(9).setActive(false);
		this.getLabel(13).setActive(false);
		this.slideTabs(false);
		this.placingItem = false;
		this.resetTabs();
		PowerUpScene.getInstance().setState(-1, -1, true);
		this.getButton(8).setUseAltImage(!this.fromInventory);
		this.getButton(8).setSelected(this.fromInventory);
	}

	public final LinearLayout getItemList() {
		return this.itemList;
	}

	@Override
	public final boolean draw(final float camX, final float camY) {
		if (!this.placingItem) {
			BatchRenderer.setColor(12, 12, 12, 60);
			BatchRenderer.fillRect(0.0f, 0.0f, GLLib.getScreenWidth(), GLLib.getScreenHeight());
			BatchRenderer.setColor(0, 0, 0, 0);
		}
		return super.draw(camX, camY);
	}

	static {
		// Computed once when the class loads, so GameConfig.scaleFactor must be set before
		// then. A factor of 1.5 gives 300 and -300.
		final int n = (int) (200.0f * com.solsatra.android.GAND.core.GameConfig.scaleFactor);
		slideDistancePos = n;
		slideDistanceNeg = -n;
		// Tab buttons 14, 17, 15 and 16 select modes 0, 3, 1 and 2, and all four start enabled.
		final int[][] array = new int[4][3];
		array[0][0] = 14;
		array[1][0] = 17;
		array[2][0] = 15;
		array[3][0] = 16;
		array[0][1] = 1;
		array[1][1] = 1;
		array[2][1] = 1;
		array[3][1] = 1;
		array[0][2] = 0;
		array[1][2] = 3;
		array[2][2] = 1;
		array[3][2] = 2;
		OfflineStoreScreen.slotTable = array;
	}
}
