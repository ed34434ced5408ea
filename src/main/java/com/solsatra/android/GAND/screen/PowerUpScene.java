/*
 * Runs the power-up picker overlay for the current city's building: the picked mode is held
 * entirely in the selection state of buttons 1, 3, 4 and 5, where an unselected button is the
 * chosen one. setState decides from the unit's mask and the Progression flags which buttons show
 * and which mode starts, applyMode sets the buttons, label and effects, and applyPlayback turns
 * getState's result into a slot mode for every board screen. onBack registers the scene as a world
 * listener, so adds, removals and changes of units update the picker and dim units; resume undoes
 * all of this. While effect 7 shows, update runs a timed flash-and-fade cycle.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.TileManager;
import com.solsatra.android.GAND.board.BoardScreen;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.listener.ObjectEventListener;

public final class PowerUpScene extends GroupNode implements ObjectEventListener {
    /**
     * Counts down by update's deltaTime before a flash starts; onBack and each finished flash set
     * it to 3000.
     */
    private int countdown;
    /**
     * True while the fade runs; applyMode clears it.
     */
    private boolean flashing = false;
    /**
     * Alpha of the fading effects, from 255 down in steps of 10.
     */
    private int fadeAlpha = 255;

    public PowerUpScene(int id, short[][] data) {
        super(id, data);
    }

    /**
     * Leaves at most one of children 5, 4, 3 and 1 unselected and selects the others; active false
     * selects all and hides the effects. Example: applyMode(1, true) leaves child 1 unselected,
     * sets text 16647 on label 8, shows effect 7, badges 12 to 14 and labels 9 to 11, and hides
     * effect 6.
     */
    private void applyMode(int powerUpType, boolean active) {
        int labelIndex;

        boolean isStormMode = powerUpType == 5 && active;
        getChildAsTextItem(5).setSelected(!isStormMode);

        if (isStormMode) {
            // Later checks override this text id; the default also covers no mode, where label 8
            // is hidden anyway.
            labelIndex = 16648;
        } else {
            labelIndex = 16647;
        }

        boolean isShockMode = powerUpType == 4 && active;

        getChildAsTextItem(4).setSelected(!isShockMode);

        if (isShockMode) {
            labelIndex = 16650;
        }

        boolean isEarthquakeMode = powerUpType == 3 && active;

        getChildAsTextItem(3).setSelected(!isEarthquakeMode);

        if (isEarthquakeMode) {
            labelIndex = 16649;
        }

        boolean isHailMode = powerUpType == 1 && active;
        getChildAsTextItem(1).setSelected(!isHailMode);

        if (isHailMode) {
            labelIndex = 16647;
        }

        getChildAsLabel(8).setIndexText(labelIndex);
        boolean active2 = isStormMode || isShockMode || isEarthquakeMode || isHailMode;

        getChildAsLabel(8).setActive(active2);
        getChildAsAnimated(7).setActive(isHailMode);
        getChildAsAnimated(7).setAlpha(255);

        // Effect 6 shows for any chosen mode except the one using effect 7.
        getChildAsAnimated(6).setActive(active2 && !isHailMode);
        getChildAsAnimated(6).setAlpha(255);

        getChildAsAnimated(12).setActive(isHailMode);
        getChildAsAnimated(13).setActive(isHailMode);
        getChildAsAnimated(14).setActive(isHailMode);
        getChildAsLabel(9).setActive(isHailMode);
        getChildAsLabel(10).setActive(isHailMode);
        getChildAsLabel(11).setActive(isHailMode);

        // One badge per set Progression flag.
        int badgeCount = 0;

        if (Progression.hasFlagTwo()) {
            badgeCount++;
        }

        if (Progression.hasFlagOne()) {
            badgeCount++;
        }

        if (Progression.hasFlagFour()) {
            badgeCount++;
        }

        // With no flags every effect hides. With one flag, case 1 falls through, so badges 13 and
        // 14 and their labels hide and only badge 12 stays; with two, only 14 and label 11 hide;
        // with three, all stay.
        switch (badgeCount) {
            case 0:
                resetEffects();
                break;

            case 1:
                getChildAsAnimated(13).setActive(false);
                getChildAsLabel(10).setActive(false);

            case 2:
                getChildAsAnimated(14).setActive(false);
                getChildAsLabel(11).setActive(false);
                break;
        }

        // A running flash stops; countdown is not reset here, so the next flash starts when its
        // remainder runs out.
        flashing = false;
    }

    public static PowerUpScene getInstance() {
        return (PowerUpScene) ScreenManager.getScreen(114);
    }


    /**
     * Unselected means chosen, matching how applyMode marks a mode.
     */
    private boolean isSlot5Empty() {
        return !getChildAsTextItem(5).isSelected();
    }

    private boolean isSlot4Empty() {
        return !getChildAsTextItem(4).isSelected();
    }

    private boolean isSlot3Empty() {
        return !getChildAsTextItem(3).isSelected();
    }

    private boolean isSlot1Empty() {
        return !getChildAsTextItem(1).isSelected();
    }


    /**
     * Effect 6 gets full alpha back but keeps its visibility.
     */
    private void resetEffects() {
        getChildAsAnimated(7).setActive(false);
        getChildAsAnimated(6).setAlpha(255);
        getChildAsAnimated(12).setActive(false);
        getChildAsAnimated(13).setActive(false);
        getChildAsAnimated(14).setActive(false);
        getChildAsLabel(9).setActive(false);
        getChildAsLabel(10).setActive(false);
        getChildAsLabel(11).setActive(false);
    }

    @Override
    public final void onChanged(boolean wasAdded, Unit unit) {
        // While any mode is chosen, units are dimmed to alpha 150, except while the offline store
        // runs or when the unit's mask for 26 is 8.
        if (!OfflineStoreScreen.getInstance().running && unit.computeMask(26) != 8) {
            unit.setAlphaValue(isAnyActive() ? 150 : 255);
        }
    }

    /**
     * Maps getState to three flags for BoardScreen.modeFromFlags: 0 sets only low, 1 only mid, 2
     * only high, 4 all three, and -1 or any other value none.
     */
    public final void applyPlayback(boolean shouldUpdate) {

        int powerUpType = getState();

        boolean lowBit;
        boolean midBit;
        boolean highBit = true;

        switch (powerUpType) {
            case 0:
                midBit = false;
                lowBit = true;
                highBit = false;
                break;

            case 1:
                midBit = true;
                lowBit = false;
                highBit = false;
                break;

            case 2:
                midBit = false;
                lowBit = false;
                break;

            case 4:
                midBit = true;
                lowBit = true;
                break;

            default:
                highBit = false;
                midBit = false;
                lowBit = false;
                break;
        }

        GameWorld world = CityManager.getInstance().currentCity;

        if (shouldUpdate) {
            // Bonuses update only when asked; onAdded passes false and calls updateBonuses itself
            // when the state changed.
            world.updateBonuses(-1, powerUpType);
        }

        // Every board screen in the city gets the same slot mode.
        for (int i = 0; i < world.cities.size(); i++) {
            BoardScreen screen = (BoardScreen) world.cities.get(i);
            screen.selectedSlot = BoardScreen.modeFromFlags(lowBit, midBit, highBit);
        }
    }

    @Override
    public final void resume() {
        // Undoes the scene's effect on the world: units get full alpha and no outline, the render
        // layer goes back to 255, and board slots go back to -1.
        if (running) {
            super.resume();

            GameWorld world = CityManager.getInstance().currentCity;
            int size = world.buildings.size();

            for (int i = 0; i < size; i++) {
                Unit unit = (Unit) world.buildings.get(i);
                unit.setAlphaValue(255);
                unit.setOutlineVisible(false);
            }

            TileManager.setRenderLayer(255);
            // Pairs with addListener in onBack, so the world stops calling this scene.
            world.removeListener(this);

            for (int i = 0; i < world.cities.size(); i++) {
                BoardScreen screen = (BoardScreen) world.cities.get(i);
                screen.selectedSlot = -1;
            }
        }
    }

    /**
     * Types 0 and 1 offer only button 1 and start with mode 1 when any flag is set. Type 8 starts
     * with the mode chosen by selectedIndex if that entry's flag is set: 0 gives 4, 1 gives 3, 2
     * gives 5. Any other case leaves the mode at -1, which clears all.
     */
    public final void setState(int powerUpType, int selectedIndex, boolean propagate) {
        boolean hasPowerUp = false;
        boolean showAll = false;
        int selectedStateIndex = -1;

        switch (powerUpType) {
            case 0:
            case 1:
                if (Progression.hasFlagTwo() || Progression.hasFlagOne() || Progression.hasFlagFour()) {
                    showAll = true;
                    selectedStateIndex = 1;
                }
                break;

            case 8:

                switch (selectedIndex) {
                    case 0:
                        if (Progression.hasFlagTwo()) {
                            hasPowerUp = true;
                            selectedStateIndex = 4;
                        }
                        break;

                    case 1:
                        if (Progression.hasFlagFour()) {
                            hasPowerUp = true;
                            selectedStateIndex = 3;
                        }
                        break;

                    case 2:
                        if (Progression.hasFlagOne()) {
                            hasPowerUp = true;
                            selectedStateIndex = 5;
                        }
                        break;
                }
                break;
        }

        getChildAsTextItem(1).setActive(showAll);
        getChildAsAnimated(0).setActive(showAll);
        // Each of these buttons shows only when a power-up was found and its own flag is set.
        getChildAsTextItem(4).setActive(hasPowerUp && Progression.hasFlagTwo());
        getChildAsTextItem(5).setActive(hasPowerUp && Progression.hasFlagOne());
        getChildAsTextItem(3).setActive(hasPowerUp && Progression.hasFlagFour());
        getChildAsAnimated(2).setActive(hasPowerUp);
        applyMode(selectedStateIndex, true);
        applyPlayback(propagate);
    }

    @Override
    public final void onHit(int id) {
        if (id != -1) {
            switch (id) {
                case 1:
                case 3:
                case 4:
                case 5:

                    // The child's selection acts as a toggle: a selected, unchosen button becomes
                    // the chosen mode, while hitting the chosen one passes false and clears every
                    // mode.
                    applyMode(id, getChildAsTextItem(id).isSelected());
                    applyPlayback(true);
                    break;

                default:
            }
        }
    }

    @Override
    public final void onBack() {
        super.onBack();
        // From here on, the world reports unit changes to this scene until resume removes it.
        CityManager.getInstance().currentCity.addListener(this);
        countdown = 3000;
    }

    @Override
    public final boolean onTouchUp(float x, float y) {
        // Touches on child 2 also count as handled while it is visible.
        return super.onTouchUp(x, y) || getChildAsAnimated(2).isVisible() && getChildAsAnimated(2).isHit(x, y);
    }

    @Override
    public final void onAdded(Unit added) {
        if (added != null) {

            // setState runs with propagate false, so bonuses update below only when the state
            // actually changed.
            int before = getState();

            setState(added.computeMask(26), added.entityId, false);

            int after = getState();

            if (before != after) {
                added.scene.updateBonuses(-1, after);
            }
        }
    }

    @Override
    public final void onRemoved(Unit removed) {
        if (removed != null) {
            // Unlike onAdded, this always updates bonuses.
            setState(removed.computeMask(26), removed.entityId, true);
        }
    }

    /**
     * This only runs while effect 7 is visible. After the countdown, fadeAlpha drops by 10 each frame
     * while effect 6 fades in. That takes 26 frames (255 down to -5). The effects are then hidden
     * and the countdown restarts at 3000.
     */
    @Override
    public final void update(int deltaTime, int activeOverlay, int extraVisible) {
        super.update(deltaTime, activeOverlay, extraVisible);

        if (getChildAsAnimated(7).isVisible()) {
            if (flashing) {
                fadeAlpha -= 10;
                getChildAsAnimated(6).setAlpha(255 - fadeAlpha);

                if (fadeAlpha <= 0) {
                    fadeAlpha = 255;
                    resetEffects();

                    flashing = false;
                    countdown = 3000;
                }

                getChildAsAnimated(7).setAlpha(fadeAlpha);
                getChildAsAnimated(12).setAlpha(fadeAlpha);
                getChildAsAnimated(13).setAlpha(fadeAlpha);
                getChildAsAnimated(14).setAlpha(fadeAlpha);
                getChildAsLabel(9).setAlpha(fadeAlpha);
                getChildAsLabel(10).setAlpha(fadeAlpha);
                getChildAsLabel(11).setAlpha(fadeAlpha);
            } else {
                // The flash starts once the countdown reaches zero or below; a large deltaTime can
                // take it past zero in one frame.
                countdown -= deltaTime;

                if (countdown <= 0) {
                    flashing = true;
                    // Effect 6 starts fully transparent and fades in as the other effects fade
                    // out.
                    getChildAsAnimated(6).setActive(true);
                    getChildAsAnimated(6).setAlpha(0);
                    fadeAlpha = 255;
                }
            }
        }
    }

    @Override
    public final void onSuspend() {
        // Without a pending building, setState(-1, -1, false) hides every button and clears the
        // mode.
        Unit unit = CityManager.getInstance().currentCity.pendingBuilding;

        if (unit != null) {
            setState(unit.computeMask(26), unit.entityId, true);
        } else {
            setState(-1, -1, false);
        }
    }

    /**
     * Reads the mode back from the buttons, checking child 1 first: child 1 gives 4, child 5 gives
     * 0, child 4 gives 1, child 3 gives 2, and no chosen button or a scene that is not running
     * gives -1. These numbers differ from applyMode's ids.
     */
    public final int getState() {
        int powerUpType = -1;

        if (running) {
            boolean slot5Empty = isSlot5Empty();

            boolean slot4Empty = isSlot4Empty();

            boolean slot3Empty = isSlot3Empty();

            if (isSlot1Empty()) {
                powerUpType = 4;
            } else if (slot5Empty) {
                powerUpType = 0;
            } else if (slot4Empty) {
                powerUpType = 1;
            } else if (slot3Empty) {
                powerUpType = 2;
            }
        }

        return powerUpType;
    }

    /**
     * Checks the buttons whether or not the scene is running, unlike getState.
     */
    public final boolean isAnyActive() {
        return isSlot5Empty() || isSlot4Empty() || isSlot3Empty() || isSlot1Empty();
    }
}
