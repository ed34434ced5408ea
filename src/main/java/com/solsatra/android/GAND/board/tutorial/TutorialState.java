/*
 * Keeps static tutorial state: two lists of markers stored as flat (id, x, y) triples, a dirty
 * flag for whoever redraws them, two flags raised by addEntry, and eleven step-enable flags. The
 * step flags come from rows 0-29 of table 39, where column 0 is a row type, column 1 a step index
 * and column 3 a target id. Only type-3 rows are used. createArrow builds a marker model with a
 * random heading, and a lazily created instance holds a font render target.
 */
package com.solsatra.android.GAND.board.tutorial;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.MaterialTable;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.render.RenderTargetHolder;
import com.solsatra.gllib.camera.Skeleton;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

public final class TutorialState
{
    private static TutorialState instance;
    public static ArrayList<Object> entries;
    private static ArrayList<Object> pendingEntries;
    private static boolean[] enabledSteps;
    private static boolean hasPriorityEntries;
    private static boolean hasSecondaryEntries;
    public static boolean dirty;
    public RenderTargetHolder font;
    
    public static Skeleton createArrow(final int kind, final float x, final float y) {
        // The model is chosen by the table 4 value in the row given by kind.
        final Skeleton arrow = ModelCache.getModelOrCopy(OdsTables.getLowShort(4, 0, kind), false);
        arrow.setPosition(x, y, 0.0f);
        int rotation = -1;
        switch (kind) {
            case 0: {
                rotation = MathUtil.randomIntInRange(0, 360);
                break;
            }
            case 4:
            case 7: {
                rotation = MathUtil.randomIntInRange(45, 135);
                break;
            }
            case 3: {
                rotation = MathUtil.randomIntInRange(135, 225);
                break;
            }
        }
        // Kinds other than 0, 3, 4 and 7 keep rotation -1.
        arrow.setRotationZ(rotation);
        return arrow;
    }
    
    /**
     * pending picks the pending list over the main one. raiseFlag raises the priority flag for
     * pending entries and the secondary flag for main ones. Nothing here ever lowers either flag.
     */
    public static void addEntry(final short id, final Vec2 position, final boolean pending, final boolean raiseFlag) {
        ArrayList<Object> list;
        if (pending) {
            list = TutorialState.pendingEntries;
            if (raiseFlag) {
                TutorialState.hasPriorityEntries = true;
            }
        }
        else {
            list = TutorialState.entries;
            if (raiseFlag) {
                TutorialState.hasSecondaryEntries = true;
            }
        }
        // Every entry adds exactly three elements, with the id boxed as a Short, so readers must
        // walk the list in steps of three.
        list.add(id);
        list.add(position.x);
        list.add(position.y);
        TutorialState.dirty = true;
    }
    
    public static boolean isStepEnabled(final int step) {
        // step must lie in 0-10, the size of enabledSteps, or the array access throws.
        if (TutorialState.enabledSteps[step]) {
            return true;
        }
        // A disabled step still counts as enabled away from the home city.
        final CityManager cityManager = CityManager.getInstance();
        return cityManager.homeCity != cityManager.currentCity;
    }
    
    /**
     * Scans 30 rows of table 39. Each type-3 row whose column 3 equals targetId turns on the step
     * named in column 1. Flags are only set, never cleared. Returns false if no row matched.
     */
    public static boolean enableStepsFor(final int targetId) {
        boolean matched = false;
        for (int i = 0; i < 30; ++i) {
            if (OdsTables.getIntValue(39, 0, i) == 3 && OdsTables.getIntValue(39, 3, i) == targetId) {
                final int step = OdsTables.getIntValue(39, 1, i);
                TutorialState.enabledSteps[step] = true;
                // Of the steps enabled here, only 4 and 7 set dirty.
                if (step == 4 || step == 7) {
                    TutorialState.dirty = true;
                }
                matched = true;
            }
        }
        return matched;
    }
    
    public static void refreshSteps(final GameWorld gameWorld) {
        // Steps without a type-3 row stay enabled after this reset.
        for (int i = 0; i < TutorialState.enabledSteps.length; ++i) {
            TutorialState.enabledSteps[i] = true;
        }
        for (int j = 0; j < 30; ++j) {
            if (OdsTables.getIntValue(39, 0, j) == 3) {
                final int targetId = OdsTables.getIntValue(39, 3, j);
                final int step = OdsTables.getIntValue(39, 1, j);
                final Unit building = gameWorld.findBuildingById(targetId);
                boolean enabled = false;
                if (building != null) {
                    enabled = building.isActive();
                }
                // A missing or inactive building disables the step. If two rows name the same
                // step, the later row wins.
                TutorialState.enabledSteps[step] = enabled;
            }
        }
    }
    
    public static void clearEntries() {
        TutorialState.entries.clear();
        // clearPendingEntries below leaves dirty alone, and neither clear lowers the priority or
        // secondary flag.
        TutorialState.dirty = true;
    }
    
    public static void clearPendingEntries() {
        TutorialState.pendingEntries.clear();
    }
    
    public static void markDirty() {
        TutorialState.dirty = true;
    }
    
    public static boolean isPriorityEntries() {
        return TutorialState.hasPriorityEntries;
    }
    
    public static boolean isSecondaryEntries() {
        return TutorialState.hasSecondaryEntries;
    }
    
    public static TutorialState getInstance() {
        // Created lazily on the first call, without locking.
        if (TutorialState.instance == null) {
            TutorialState.instance = new TutorialState();
        }
        return TutorialState.instance;
    }
    
    static {
        TutorialState.entries = new ArrayList<Object>();
        TutorialState.pendingEntries = new ArrayList<Object>();
        // All steps start disabled. Until refreshSteps or enableStepsFor runs, isStepEnabled is
        // true only away from the home city.
        TutorialState.enabledSteps = new boolean[11];
    }
    
    public TutorialState() {
        // Each new instance builds its own font holder from material 142.
        this.font = new RenderTargetHolder(null, MaterialTable.getMaterial(142));
    }
}
