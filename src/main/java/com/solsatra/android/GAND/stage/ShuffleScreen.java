/*
 * Runs a bonus stage whose TimerActor views bounce. In spawn mode 3, it collects units from the
 * neighbouring groups of random candidates and adds up to maxCount of them as elements. maxCount
 * comes from the Y scale in initLayout. applyStepElements spawns that many items and shows the
 * hint, and offsetFirstItem shifts every element diagonally by 1000 in a random direction.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.TimerActor;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.scene.BounceBehavior;
import com.solsatra.android.GAND.scene.Wanderer;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final public class ShuffleScreen extends BonusScene {

    /**
     * A set, so units shared by overlapping groups are counted once.
     */
    private Set<Unit> shuffledUnits = new HashSet<>();

    public ShuffleScreen(int i) {
        super(i);
        super.introAnimation = 65;
    }

    @Override
    public final Wanderer createView(TimerActor boss) {
        return new BounceBehavior(boss);
    }

    @Override
    protected final void initLayout() {
        super.initLayout();
        maxCount = (int) super.getScaleY();
    }

    @Override
    protected final void applyStepElements() {
        // Only the first item is spawned with the second flag true. With a maxCount of 4, there is
        // one call with true and three with false.
        spawnItem(true, true);
        for (int count = maxCount - 1, i = 0; i < count; ++i) {
            spawnItem(true, false);
        }
        showHint();
    }

    @Override
    protected final void spawnElements() {
        // Spawning happens only in mode 3.
        if (spawnMode == 3) {
            // groupType is tried first when set and non-empty, then itemType. If neither applies,
            // candidates are not refiltered here.
            if (groupType != -1 && !CityManager.getInstance().currentCity.getBuildingsOfType(groupType).isEmpty()) {
                filterCandidates((List) CityManager.getInstance().currentCity.getBuildingsOfType(groupType));
            } else if (itemType != -1 && !CityManager.getInstance().currentCity.findBuildingsById((itemType)).isEmpty()) {
                filterCandidates((List) CityManager.getInstance().currentCity.findBuildingsById((itemType)));
            }
            shuffledUnits.clear();
            shuffledUnits = new HashSet<>();
            // Gather units from the groups of randomly picked candidates until enough are collected
            while (!candidates.isEmpty()) {
                int ran = MathUtil.randomIntInRange(0, candidates.size());
                Unit unit = candidates.get(ran);
                // Groups are keyed 2 to 12 in steps of 2 and are filled on demand via
                // populateGroups.
                for (int i = 2; i <= 12; i += 2) {
                    GameWorld city = CityManager.getInstance().currentCity;
                    if (unit.groups.get(i) == null) {
                        unit.populateGroups(city, i);
                    }
                    ArrayList<Unit> l = unit.groups.get(i);
                    shuffledUnits.addAll(l);
                    // Gathered units leave the candidate list so they are not picked again.
                    candidates.removeAll(l);
                    // A whole group is added before this test, so the set can overshoot. With a
                    // maxCount of 5, a set of 3 and a group of 4 gives 7.
                    if (shuffledUnits.size() >= maxCount) {
                        candidates.clear();
                        break;
                    }
                }
            }
            candidates.clear();
            candidates.addAll(shuffledUnits);
            // Uses the smaller of the gathered count and maxCount, so 7 gathered with a maxCount
            // of 5 gives 5 additions.
            int size = candidates.size() < maxCount ? candidates.size() : maxCount;
            for (int i = 0; i < size; i++) {
                addRandomElement(candidates);
            }
        }
    }

    @Override
    protected final void offsetFirstItem() {
        int ran = MathUtil.randomIntInRange(-1, 1);
        // ran always ends up as -1 or 1.
        if (ran == 0) {
            ran = 1;
        }
        for (int i = 0; i < getElements().size(); i++) {
            GameEntity cell = getElements().get(i);
            // Each element is placed 1000 from its match on both axes. A ran of -1 moves it to x
            // minus 1000 and y minus 1000.
            cell.setPositionXY(findMatch(cell).getX() + ran * 1000, findMatch(cell).getY() + ran * 1000);
            ((TimerActor) getFirstElement()).updateOffset();
        }
    }
}
