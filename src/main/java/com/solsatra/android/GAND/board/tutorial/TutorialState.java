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

/**
 * Static store of tutorial markers and of step flags. Markers sit in two lists as flat triples: a
 * Short id, then x, then y.
 */
public final class TutorialState
{
    private static TutorialState instance;
    /**
     * Readers must walk this list in strides of three: id, x, y. Every change through addEntry or
     * clearEntries sets dirty.
     */
    public static ArrayList<Object> entries;
    private static ArrayList<Object> pendingEntries;
    /**
     * Eleven flags, indexed by column 1 of table 39. Those values must be 0..10, or the array
     * access throws.
     */
    private static boolean[] enabledSteps;
    private static boolean hasPriorityEntries;
    private static boolean hasSecondaryEntries;
    public static boolean dirty;
    public RenderTargetHolder font;
    
    /**
     * Only kinds 0, 3, 4 and 7 get a random Z rotation: 0 gets a full turn, 4 and 7 get 45..135,
     * and 3 gets 135..225. Every other kind keeps -1.
     */
    public static Skeleton createArrow(final int n, final float n2, final float n3) {
        final Skeleton modelOrCopy = ModelCache.getModelOrCopy(OdsTables.getLowShort(4, 0, n), false);
        modelOrCopy.setPosition(n2, n3, 0.0f);
        int randomIntInRange = -1;
        switch (n) {
            case 0: {
                randomIntInRange = MathUtil.randomIntInRange(0, 360);
                break;
            }
            case 4:
            case 7: {
                randomIntInRange = MathUtil.randomIntInRange(45, 135);
                break;
            }
            case 3: {
                randomIntInRange = MathUtil.randomIntInRange(135, 225);
                break;
            }
        }
        modelOrCopy.setRotationZ(randomIntInRange);
        return modelOrCopy;
    }
    
    /**
     * b picks the pending list over the main one. b2 raises the priority flag for pending entries
     * and the secondary flag for main ones. Nothing here ever lowers either flag.
     */
    public static void addEntry(final short n, final Vec2 vec2, final boolean b, final boolean b2) {
        ArrayList<Object> list;
        if (b) {
            list = TutorialState.pendingEntries;
            if (b2) {
                TutorialState.hasPriorityEntries = true;
            }
        }
        else {
            list = TutorialState.entries;
            if (b2) {
                TutorialState.hasSecondaryEntries = true;
            }
        }
        list.add(n);
        list.add(vec2.x);
        list.add(vec2.y);
        TutorialState.dirty = true;
    }
    
    public static boolean isStepEnabled(final int n) {
        if (TutorialState.enabledSteps[n]) {
            return true;
        }
        // A disabled step still counts as enabled away from the home city.
        final CityManager instance = CityManager.getInstance();
        return instance.homeCity != instance.currentCity;
    }
    
    /**
     * Scans 30 rows of table 39. Each type-3 row whose column 3 equals n turns on the step named
     * in column 1. Flags are only set, never cleared. Returns false if no row matched.
     */
    public static boolean enableStepsFor(final int n) {
        boolean b = false;
        for (int i = 0; i < 30; ++i) {
            if (OdsTables.getIntValue(39, 0, i) == 3 && OdsTables.getIntValue(39, 3, i) == n) {
                final int intValue = OdsTables.getIntValue(39, 1, i);
                TutorialState.enabledSteps[intValue] = true;
                // Steps 4 and 7 also force a redraw.
                if (intValue == 4 || intValue == 7) {
                    TutorialState.dirty = true;
                }
                b = true;
            }
        }
        return b;
    }
    
    /**
     * Every flag starts true. Each type-3 row then sets its step to whether its building is
     * active, and a missing building counts as inactive. Steps with no type-3 row stay enabled.
     */
    public static void refreshSteps(final GameWorld gameWorld) {
        for (int i = 0; i < TutorialState.enabledSteps.length; ++i) {
            TutorialState.enabledSteps[i] = true;
        }
        for (int j = 0; j < 30; ++j) {
            if (OdsTables.getIntValue(39, 0, j) == 3) {
                final int intValue = OdsTables.getIntValue(39, 3, j);
                final int intValue2 = OdsTables.getIntValue(39, 1, j);
                final Unit findBuildingById = gameWorld.findBuildingById(intValue);
                boolean enabled = false;
                if (findBuildingById != null) {
                    enabled = findBuildingById.isActive();
                }
                TutorialState.enabledSteps[intValue2] = enabled;
            }
        }
    }
    
    public static void clearEntries() {
        TutorialState.entries.clear();
        TutorialState.dirty = true;
    }
    
    /**
     * Unlike clearEntries, this does not set dirty.
     */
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
    
    /**
     * Lazy and unsynchronized. The first call also loads material 142 for the font.
     */
    public static TutorialState getInstance() {
        if (TutorialState.instance == null) {
            TutorialState.instance = new TutorialState();
        }
        return TutorialState.instance;
    }
    
    static {
        TutorialState.entries = new ArrayList<Object>();
        TutorialState.pendingEntries = new ArrayList<Object>();
        TutorialState.enabledSteps = new boolean[11];
    }
    
    public TutorialState() {
        this.font = new RenderTargetHolder(null, MaterialTable.getMaterial(142));
    }
}
