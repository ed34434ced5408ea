/*
 * Keeps a capped float value that grows with elapsed time, and shows it in a floating panel placed
 * beside the entity. The cap comes from resource 1's amount through setCapacity, raised by the
 * current city's totalPoints as a percentage. attach creates the three SecureFloat fields, so it
 * must run before readTagData, onResourceChanged or syncFromSnapshot use them. savedValue is the
 * committed snapshot that saveToTags writes under key 10045. On load, syncFromSnapshot copies it
 * into currentValue and adds the accrual for getElapsedTime() without moving the snapshot, while a
 * commit through addValue or a resource-1 change moves the snapshot and resets startTime.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.ResourceListener;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.scene.IdleActionState;
import com.solsatra.android.GAND.scene.IdleScene;
import com.solsatra.android.GAND.screen.BoundedPanel;
import com.solsatra.android.GAND.screen.StaticBox;
import com.solsatra.android.GAND.screen.TextLabel;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.listener.RectPairHitTester;
import com.solsatra.android.GAND.listener.TileHitTester;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.secure.SecureFloat;

import java.util.ArrayList;

public final class Gauge extends BattleScene implements ResourceListener
{
    /**
     * Upper bound for currentValue, recomputed by setCapacity on attach, on resource-1 changes, in
     * layoutHud and in syncFromSnapshot.
     */
    private SecureFloat maxValue;
    /**
     * Last committed value. It is the only one persisted, and syncFromSnapshot rebuilds
     * currentValue from it.
     */
    public SecureFloat savedValue;
    /**
     * Live value shown on label 9. It can run ahead of savedValue between commits.
     */
    public SecureFloat currentValue;

    /**
     * The base is ceil(50 * lvl^0.45), with the exponent being 0.45f widened to double.
     * totalPoints is then added as a percentage of that base. For lvl 1 the base is 50, so with
     * totalPoints 20 the capacity is 50 + 20*50/100 = 60. lvl 0 gives a base of 0 and so a
     * capacity of 0.
     */
    private void setCapacity(int lvl)
    {
        final float val = (float)Math.ceil(50.0 * Math.pow(lvl, 0.44999998807907104));
        float multiplier = CityManager.getInstance().currentCity.totalPoints;
        float maxVal = val + multiplier * val / 100.0f;
        this.maxValue.setValue(maxVal);
    }

    /**
     * Does nothing unless the panel's running flag is set, so callers can invoke it while the
     * panel is closed. Text 16675 receives currentValue formatted to two decimals, and label 9
     * gets both the argument parts and the built string.
     */
    public final void updateDisplay()
    {
        if (BoundedPanel.getInstance2().running) {
            MessageBuilder builder = TextManager.getTextHolder(16675).appendFormatted(currentValue.getValue(), "%.2f");
            ArrayList<TextArg> parts = builder.parts;
            String text = builder.build();
            BoundedPanel.getInstance2().getLabel(9).setItemsAndText(16675, parts, text);
        }
    }

    /**
     * Only the upper end is clamped. With capacity 60, current 55 and v 10 the result is 60, while
     * a negative v is applied as it is. With commit false only currentValue changes. With commit
     * true the result also becomes savedValue and startTime is set to the current time.
     */
    public final void addValue(float v, boolean commit)
    {
        float current = currentValue.getValue();
        float newVal;
        if(current + v > maxValue.getValue()) {
            newVal = maxValue.getValue();
        }
        else {
                newVal = current + v;
        }
        setValue(newVal);
        if(commit) {
            refreshState();
            savedValue.setValue(newVal);
            startTime = TimerManager.getCurrentTime();
        }
        updateDisplay();
    }


    @Override
    public final void attach(GameWorld world, float x, float y, float z) {
        super.attach(world, x, y, z);
        // Only the instance in the home city listens for resource changes. Others keep the
        // capacity computed here until layoutHud or syncFromSnapshot recomputes it.
        if (world == CityManager.getInstance().homeCity) {
            Resources2.addListener(this);
        }

        // maxValue must exist before setCapacity writes into it.
        maxValue = new SecureFloat();
        setCapacity(Resources2.getResourceAmount(1));

        // currentValue and savedValue are created fresh here, so readTagData and syncFromSnapshot
        // must come after attach.
        currentValue = new SecureFloat();
        savedValue = new SecureFloat();
    }

    /**
     * Only resource type 1 affects this gauge. The capacity is recomputed first. Then currentValue
     * is copied unchanged into savedValue as the new committed snapshot, and startTime is reset.
     */
    @Override
    public final void onResourceChanged(int resourceType) {
        if (resourceType == 1) {
            setCapacity(Resources2.getResourceAmount(1));

            savedValue.setValue(currentValue.getValue());
            refreshState();
            startTime = TimerManager.getCurrentTime();
        }
    }

    /**
     * Reads the committed value from key 10045 with 0.0f as the getFloat default. It then rebuilds
     * currentValue through syncFromSnapshot and sets this entity as the scene's mainBuilding.
     */
    @Override
    public final void readTagData(RecordStore recordStore, boolean loadFlag) {
        super.readTagData(recordStore, loadFlag);
        savedValue.setValue(recordStore.get(10045).getFloat(0.0f));
        syncFromSnapshot();
        scene.mainBuilding = this;
    }

    /**
     * Writes currentValue directly, with no clamping, commit or display refresh; addValue adds
     * those.
     */
    public void setValue(float val)
    {
        this.currentValue.setValue(val);
    }

    @Override
    public final RecordStore saveToTags() {
        // Only savedValue is stored, so a value raised with commit false and never committed is
        // not written.
        RecordStore tags = super.saveToTags();
        tags.put(10045, new Variant(savedValue.getValue()));
        return tags;
    }

    @Override
    public final void updateGame() {
    }

    @Override
    public final void onSuspend() {
    }

    /**
     * Outside the home city the entity only gets an IdleScene state. In the home city one
     * IdleActionState is shared by the tile hit tester and the body hit tester. Existing testers
     * are kept and only their handler is repointed, so repeated calls do not stack new testers.
     */
    @Override
    public final void setupView() {
        if (scene != CityManager.getInstance().homeCity) {
            this.changeState(new IdleScene(this));
        }
        else {
            IdleActionState actionState = new IdleActionState(this);
            if (getMainComponent() == null) {
                this.setMainComponent(new TileHitTester(actionState));
            }
            else {
                getMainComponent().handler = actionState;
            }

            if (bodySprite == null) {
                this.setBodySprite(new RectPairHitTester(actionState));
            }
            else {
                bodySprite.handler = actionState;
            }
            this.changeState(actionState);
        }
    }

    /**
     * Positions the shared BoundedPanel beside this entity and fills its labels. If the projected
     * centre lies outside the city's viewBounds, the camera is panned and the overshoot is kept in
     * panelX/panelY. The panel is then anchored on the side facing the screen centre, clamped to
     * the screen and shifted into place. Finally labels 2, 7, 4 and 9 are set.
     */
    @Override
    public final void layoutHud() {
        final BoundedPanel panel = BoundedPanel.getInstance2();
        panel.onBack();

        final CameraController cameraView = CityManager.getInstance().cityView;
        GeomUtil.projected = cameraView.project(this.getCenterX(), this.getY(), this.getZ());

        final float screenX = GeomUtil.projected[0];
        final float screenY = GeomUtil.projected[1];


        // Integer halves of the screen size. panelX/panelY stay 0 unless the pan branch below
        // runs.
        int halfWidth = GLLib.getScreenWidth() / 2;
        int halfHeight = GLLib.getScreenHeight() / 2;
        float panelX = 0.0f;
        float panelY = 0.0f;

        // Below, indexes 0 and 2 are used as x edges and indexes 1 and 3 as y edges.
        int[] worldPos = CityManager.getInstance().currentCity.viewBounds;

        // pan the camera so that an entity outside the view bounds comes back inside
        if(!GeomUtil.isInRect((int)screenX, (int)screenY, worldPos[0], worldPos[1], worldPos[2], worldPos[3])) {
            // Offset of the projected point from the screen centre; the overshoot is measured
            // along this ray.
            float deltaX = screenX - halfWidth;
            float deltaY = screenY - halfHeight;

            if (deltaX > 0.0f) { // entity/panel is right of center
                // Compares the ray's slope with the slope from the centre to the bounds corner, to
                // pick whether the ray leaves through an x edge or a y edge. Example: screen
                // 800x480, bounds [100,50,700,430], point (900,240). Then deltaX is 500 and deltaY
                // is 0, and slope 0 < 190/300, so panelX = 400+500-700 = 200, the distance past
                // the right edge.
                if (Math.abs(deltaY) / deltaX < (float)(worldPos[3] - halfHeight) / (worldPos[2] - halfWidth)) {
                    panelX = halfWidth + (deltaX - (float)worldPos[2]);
                    // panelY scales deltaY by the same fraction, so (panelX, panelY) stays on the
                    // ray; it is 0 in the example.
                    panelY = deltaY * panelX / deltaX;
                }
                else if (deltaY > 0.0f) {
                    // The ray leaves through the y edge: panelY is screenY minus worldPos[3], and
                    // panelX follows from the ray.
                    panelY = deltaY - (float)worldPos[3] + halfHeight;
                    panelX = deltaX * panelY / deltaY;
                }
                else {
                    // With deltaY not positive, the y edge is worldPos[1], so panelY is zero or
                    // negative.
                    panelY = deltaY - worldPos[1] + halfHeight;
                    panelX = deltaX * panelY / deltaY;
                }
            }
            else {
                // Mirror of the right-hand test, using worldPos[0] and [1]. It is taken for points
                // left of centre and for points exactly on the centre column.
                if (Math.abs(deltaY) / -deltaX < (float)(worldPos[1] - halfHeight) / (worldPos[0] - halfWidth)) {
                    panelX = halfWidth + (deltaX - (float)worldPos[0]);
                    panelY = deltaY * panelX / deltaX;
                }
                else if (deltaY > 0.0f) {
                    panelY = deltaY - worldPos[3] + halfHeight;
                    panelX = deltaX * panelY / deltaY;
                }
                else {
                    panelY = deltaY - worldPos[1] + halfHeight;
                    panelX = deltaX * panelY / deltaY;
                }
            }
            // deltaX - panelX + halfWidth is the point where the ray meets the bounds, (700, 240)
            // in the example. The tile under that point becomes the cursor tile.
            GameWorld.findTileAt((int)(deltaX - panelX) + halfWidth, (int)(deltaY - panelY) + halfHeight);
            GameWorld.setCursorTileAt(GameWorld.tileX, GameWorld.tileY);
            float pixelX = GameWorld.pixelX;
            float pixelY = GameWorld.pixelY;
            // The pan target is the entity centre moved by the difference between the camera's
            // current pan and that tile's pixel position.
            float panOffsetX = cameraView.panX - pixelX;
            float panTargetX = this.getCenterX() + panOffsetX;
            float panOffsetY = cameraView.panY - pixelY;
            float panTargetY = this.getY() + panOffsetY;
            cameraView.panTo(panTargetX, panTargetY, 500, 0, 1);
        }
        // Right of centre, the panel is pulled left by its width. At or past halfHeight it is also
        // pulled back by its height, so it extends toward the screen centre.
        if(screenX > halfWidth) { // entity/panel is right of center
            if(screenY < halfHeight) {
                // Shift binds looser than subtraction, so the offset is (computeMask(2) - 1) << 6.
                // For example, computeMask(2) = 3 gives 128.
                GeomUtil.projected = cameraView.project(this.getX(), this.getY() - (this.computeMask(2) - 1 << 6), this.getZ());
                GeomUtil.projected[0] = GeomUtil.projected[0] - (float)panel.getWidth();
            }
            else {
                GeomUtil.projected = cameraView.project(this.getX(), this.getY() + (this.computeMask(2) - 1 << 6), this.getZ());
                GeomUtil.projected[0] = GeomUtil.projected[0] - (float)panel.getWidth();
                GeomUtil.projected[1] = GeomUtil.projected[1] - (float)panel.getHeight();
            }
        }
        else { // entity/panel is left of center
            if(screenY < halfHeight) {
                // On the left side, the anchor moves right by (computeMask(1) - 1) << 7 instead of
                // subtracting the panel width. For example, computeMask(1) = 2 gives 128.
                GeomUtil.projected = cameraView.project(this.getX() + (this.computeMask(1) - 1 << 7), this.getY() - (this.computeMask(2) - 1 << 6), this.getZ());
            }
            else {
                GeomUtil.projected = cameraView.project(this.getX() + (this.computeMask(1) - 1 << 7), this.getY() + (this.computeMask(2) - 1 << 6), this.getZ());
                GeomUtil.projected[1] = GeomUtil.projected[1] - (float)panel.getHeight();
            }
        }

        // x is allowed up to the screen width minus the panel width, and y up to the screen
        // height minus the panel height.
        GeomUtil.projected[0] = GeomUtil.clampFloat(GeomUtil.projected[0], 0, GLLib.getScreenWidth() - panel.getWidth());
        GeomUtil.projected[1] = GeomUtil.clampFloat(GeomUtil.projected[1], 0, GLLib.getScreenHeight() - panel.getHeight());


        final StaticBox panelChild = panel.getStaticBox(1);
        // The offsets move panel child 1 onto the clamped point, less the pan overshoot. Both
        // overshoot values are 0 when no pan happened.
        final int offsetX = (int)(GeomUtil.projected[0] - panelChild.getX() - panelX);
        final int offsetY = (int)(GeomUtil.projected[1] - panelChild.getY() - panelY);
        // The y shift is at least -panelChild.getY(), so child 1's y never drops below 0.
        panel.shiftChildren(offsetX, Math.max(-panelChild.getY(), offsetY));

        final TextLabel child = panel.getLabel(2);
        final int computeMask = this.computeMask(27);
        child.setIndexText(computeMask);

        int tierIndex = this.mode;
        final TextLabel child2 = panel.getLabel(7);
        // mode is stored encoded. decodeInt recovers it before it offsets the mask index from 30.
        tierIndex = GLLib.decodeInt(tierIndex);
        final int computeMask2 = this.computeMask(tierIndex + 30);
        child2.setIndexText(computeMask2);

        // Recomputed here too, so label 4 matches the current resource-1 amount even for a gauge
        // outside the home city, which gets no resource events.
        this.setCapacity(Resources2.getResourceAmount(1));
        // Label 4 shows the capacity truncated to int.
        final MessageBuilder capacityText = TextManager.getTextHolder(16674).appendNumber((int)this.maxValue.getValue(), 1);
        ArrayList<TextArg> parts = capacityText.parts;
        String text = capacityText.build();
        panel.getLabel(4).setItemsAndText(16674, parts, text);
        this.updateDisplay();
    }

    /**
     * Rebuilds currentValue as savedValue plus elapsed * capacity / 8.64E7, which addValue clamps
     * to capacity. With capacity 60 and elapsed 8.64E6 it adds 6, a tenth of capacity, and an
     * elapsed of 8.64E7 or more fills it. commit is false, so savedValue and startTime stay put
     * and repeated calls start again from the same base instead of compounding.
     */
    public final void syncFromSnapshot()
    {
        // copy the raw stored state of the saved value
        currentValue.encodedInt = savedValue.encodedInt;
        // The fraction is copied along with the encoded part, keeping the pair matched so
        // currentValue reads back the saved value.
        currentValue.fraction = savedValue.fraction;

        long elapsed = getElapsedTime();
        // The capacity used for the rate is the one current at sync time, not at the time of the
        // last commit.
        setCapacity(Resources2.getResourceAmount(1));
        float store = (float)elapsed * (maxValue.getValue() / 8.64E7F);
        addValue(store, false);
    }

    @Override
    public final int getSaveType()
    {
        return 6;
    }
}
