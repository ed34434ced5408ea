/*
 * A screen that shows a unit's name and model and, on button 3, pans the city camera toward that
 * unit's building. setupUnit fills the labels and effect widget 2 from table 0 for the unit id,
 * and looks up the matching building in the home city. onHit computes an offset pan target from
 * the building and registers this screen as the city view's listener. When the city view calls
 * onStop through Lifecycle, the building opens in ProductionScreen under set conditions, and this
 * screen unregisters.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.ContractManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.Lifecycle;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.Skeleton;
import com.solsatra.gllib.math.MathUtil;

public final class UnitMoveScreen extends GroupNode implements Lifecycle
{
    /**
     * The edge length of the model box in bounds. The static block sets it to 80 before any
     * instance exists, so every bounds array sees 80.
     */
    private static int SIZE;
    private float[] offsets;
    /**
     * onStop copies this into ProductionScreen.selectedId.
     */
    int slot;
    private Unit sprite;
    private float[] bounds = new float[] { 0.0f, 0.0f, 0.0f, UnitMoveScreen.SIZE, UnitMoveScreen.SIZE, UnitMoveScreen.SIZE };
    
    static {
        UnitMoveScreen.SIZE = 80;
    }
    
    public UnitMoveScreen(final int n, final short[][] array) {
        super(n, array);
        // The model widget stays hidden until setupUnit shows it.
        this.getChildEffect(2).setActive(false);
    }
    
    private UnitMoveScreen(final UnitMoveScreen unitMoveScreen, final boolean b) {
        super(unitMoveScreen, b);
    }
    
    public static UnitMoveScreen getInstance() {
        return (UnitMoveScreen)ScreenManager.getScreen(95);
    }
    
    @Override
    public final Widget setHighlighted(final boolean b) {
        return new UnitMoveScreen(this, b);
    }
    
    void setupUnit(final int n) {
        this.getTextLabel(0).setIndexText(OdsTables.getIntValue(0, 27, n));
        this.getTextLabel(1).setIndexText(16501);
        final int intValue = OdsTables.getIntValue(0, 25, n);
        final EffectWidget effectWidget = this.getChildEffect(2);
        effectWidget.setActive(true);
        effectWidget.needsRefresh = true;
        // Column 34 of the unit's row chooses the model. Column 25 gives the value passed to
        // renderTo, and column 16 equal to 1 becomes its boolean.
        final Skeleton model = ModelCache.getModel(OdsTables.getLowShort(0, 34, n));
        effectWidget.setKeys(this.bounds);
        if (Unit.isUnlocked(n)) {
            effectWidget.flagB = true;
        }
        effectWidget.renderTo(model, OdsTables.getIntValue(0, 16, n) == 1, intValue);
        // onHit pans only when this lookup gives a non-null building.
        this.sprite = CityManager.getInstance().homeCity.findBuildingById(n);
        this.getButton(3).setActive(true);
    }
    
    @Override
    public final void onHit(final int n) {
        switch (n) {
            case 3: {
                ScreenManager.getInstance().updateFlagged();
                if (this.sprite != null) {
                    final CameraController cityView = CityManager.getInstance().cityView;
                    final int n2 = cityView.viewport[2];
                    final int n3 = cityView.viewport[3];
                    final Vec2 vec2 = new Vec2();
                    final float x = this.sprite.getX();
                    final float y = this.sprite.getY();
                    final CameraController camera = GameWorld.getCamera();
                    // The camera is saved and restored around a temporary retarget on the
                    // building, so screenToWorld is read relative to that building and the view is
                    // then put back.
                    camera.savePosition();
                    camera.setTarget(x, y, 0.0f);
                    // The sampled screen point uses the midpoint of the two ContractManager radii
                    // as its y, at the horizontal centre. For example, radii of 100 and 300 give
                    // 200.
                    final int n4 = (int)((ContractManager.smallRadius + ContractManager.innerRadius) / 2.0f);
                    this.offsets = camera.screenToWorld(GLLib.getScreenWidth() / 2, n4);
                    vec2.x = x;
                    // The target y is mirrored about the building. With y = 500 and a world y of
                    // 560 for that screen point, the target is 500 - 60 = 440.
                    vec2.y = y - (this.offsets[1] - y);
                    camera.restorePosition();
                    final Vec2 vec3 = new Vec2(cityView.panX, cityView.panY);
                    // The viewport diagonal, found by integer square root; a 1280 by 720 viewport
                    // gives about 1468.
                    final float n5 = MathUtil.intSqrt(n2 * n2 + n3 * n3);
                    // pan duration scales with the distance relative to the viewport diagonal
                    final int clampInt = GeomUtil.clampInt((int)(Vec2.distance(vec2, vec3) / n5 * 2000.0f), 300, 2000);
                    // For example, a distance of 734 on that diagonal gives 734 / 1468 * 2000 =
                    // 1000. The clamp keeps the result between 300 and 2000.
                    cityView.panTo(vec2.x, vec2.y, clampInt, 0, 2);
                    SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
                    // This screen becomes the city view's listener, and onStop removes it again.
                    CityManager.getInstance().cityView.listener = this;
                }
                break;
            }
            default: {}
        }
    }
    
    @Override
    public final void onStart() {
    }
    
    @Override
    public final void onStop() {
        // The building opens only if its mask for 26 is 2 or 9 and it is neither suspended nor
        // under construction. The listener is removed in every case.
        final int attribute = this.sprite.computeMask(26);
        if (this.sprite != null && !this.sprite.isSuspended() && !this.sprite.isUnderConstruction() && (attribute == 2 || attribute == 9)) {
            final ProductionScreen instance = ProductionScreen.getInstance();
            instance.openItem(this.sprite);
            instance.selectedId = this.slot;
        }
        CityManager.getInstance().cityView.removeListener(this);
    }
    
    @Override
    public final void onPause() {
    }
    
    @Override
    public final void onResume() {
    }
}
