/*
 * Debug panel of toggle items for the static rendering flags held in DeviceProfile. A hit in onHit
 * flips the flag for that item id, then bindItems copies the flags back onto the items' alternate
 * focus so each item shows its flag's state. Ids 40 and 41 also set ambientBoostEnabled, reset the
 * model cache and spawn state, close this panel and restart loading of GameScreen2; id 40 first
 * empties the current city's buildings and jobs. onSuspend writes the label captions and rebinds,
 * and setRunningState adds or removes the panel as an input listener.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.state.StateManager;
import com.solsatra.android.GAND.state.GameScreen2;
import com.solsatra.gllib.render.RenderConfig;

public final class DebugMenu2 extends GroupNode {

    public DebugMenu2(int i, short[][] data) {
        super(i, data);
    }

    /**
     * Pushes the current flag values onto the text items; it has to run after each flag change or
     * the items keep showing the old state. Item 30 is always shown off and item 46 always on,
     * whatever the flags hold.
     */
    private void bindItems() {
        getTextItem(34).setAltFocus(DeviceProfile.waterReflectionEnabled);
        getTextItem(36).setAltFocus(DeviceProfile.bloomEnabled);
        getTextItem(35).setAltFocus(DeviceProfile.reflectionsEnabled);
        getTextItem(26).setAltFocus(DeviceProfile.fogEnabled);
        getTextItem(37).setAltFocus(DeviceProfile.motionBlurEnabled);
        getTextItem(38).setAltFocus(DeviceProfile.depthOfFieldEnabled);
        getTextItem(39).setAltFocus(DeviceProfile.specularEnabled);
        getTextItem(27).setAltFocus(DeviceProfile.normalMapsEnabled);
        getTextItem(28).setAltFocus(DeviceProfile.lightingEnabled);
        getTextItem(29).setAltFocus(DeviceProfile.cubemapEnabled);
        getTextItem(30).setAltFocus(false);
        getTextItem(31).setAltFocus(DeviceProfile.grassEnabled);
        getTextItem(32).setAltFocus(DeviceProfile.softParticlesEnabled);
        getTextItem(33).setAltFocus(DeviceProfile.dynamicLightsEnabled);
        getTextItem(40).setAltFocus(DeviceProfile.forwardLightingEnabled);
        getTextItem(42).setAltFocus(DeviceProfile.shadowFilteringEnabled);
        getTextItem(41).setAltFocus(DeviceProfile.normalSmoothingEnabled);
        getTextItem(43).setAltFocus(DeviceProfile.decalsEnabled);
        getTextItem(46).setAltFocus(true);
        getTextItem(45).setAltFocus(DeviceProfile.distortionEnabled);
        getTextItem(44).setAltFocus(DeviceProfile.godRaysEnabled);
    }

    /**
     * Ids without a case change no flag but still reach bindItems at the end, which only re-reads
     * the flags.
     */
    @Override
    public final void onHit(int i) {
        switch (i) {
            // Closes the panel: stopping it through setRunningState(false) already requests its
            // removal from the input listeners, and the next line requests it again.
            case 3: // '\003'
                setRunningState(false);
                InputManager.scheduleRemoval(this);
                break;

            case 26: // '\032'
                DeviceProfile.fogEnabled = !DeviceProfile.fogEnabled;
                break;

            case 29: // '\035'
                DeviceProfile.cubemapEnabled = !DeviceProfile.cubemapEnabled;
                break;

            case 31: // '\037'
                DeviceProfile.grassEnabled = !DeviceProfile.grassEnabled;
                break;

            case 32: // ' '
                DeviceProfile.softParticlesEnabled = !DeviceProfile.softParticlesEnabled;
                break;

            case 33: // '!'
                DeviceProfile.dynamicLightsEnabled = !DeviceProfile.dynamicLightsEnabled;
                break;

            case 28: // '\034'
                DeviceProfile.lightingEnabled = !DeviceProfile.lightingEnabled;
                break;

            case 27: // '\033'
                DeviceProfile.normalMapsEnabled = !DeviceProfile.normalMapsEnabled;
                break;

            // RenderConfig.useFrameCapture is set to the new water reflection value, so the two
            // stay equal after each toggle made here.
            case 34: // '"'
                DeviceProfile.waterReflectionEnabled = !DeviceProfile.waterReflectionEnabled;
                RenderConfig.useFrameCapture = DeviceProfile.waterReflectionEnabled;
                break;

            case 35: // '#'
                DeviceProfile.reflectionsEnabled = !DeviceProfile.reflectionsEnabled;
                break;

            case 36: // '$'
                DeviceProfile.bloomEnabled = !DeviceProfile.bloomEnabled;
                break;

            case 37: // '%'
                DeviceProfile.motionBlurEnabled = !DeviceProfile.motionBlurEnabled;
                break;

            case 38: // '&'
                DeviceProfile.depthOfFieldEnabled = !DeviceProfile.depthOfFieldEnabled;
                break;

            case 39: // '\''
                DeviceProfile.specularEnabled = !DeviceProfile.specularEnabled;
                break;

            // Rebuild path: besides flipping the flag, ambientBoostEnabled is set to true and
            // nothing here sets it back; the model cache and spawn state are reset before the city
            // is emptied and loading restarts.
            case 40: // '('
                DeviceProfile.forwardLightingEnabled = !DeviceProfile.forwardLightingEnabled;
                DeviceProfile.ambientBoostEnabled = true;
                ModelCache.reset();
                SpawnManager.getInstance().started = false;
                GameWorld currentCity = CityManager.getInstance().currentCity;
                // Walks from the last index down, so indices still to visit stay valid if
                // removeEntity takes the entity out of this list; with 3 buildings it removes
                // index 2, then 1, then 0.
                for (int j = currentCity.buildings.size() - 1; j >= 0; j--) {
                    currentCity.removeEntity(currentCity.buildings.get(j));
                }

                // Jobs are emptied the same way, after the buildings.
                for (int j = currentCity.jobs.size() - 1; j >= 0; j--) {
                    currentCity.removeEntity(currentCity.jobs.get(j));
                }

                // Stops this panel and calls resume on the upgrade and main menus; for MainMenu
                // that closes it when it is open and entered.
                setRunningState(false);
                UpgradeMenu2.getInstance().resume();
                MainMenu.getInstance().resume();
                StateManager.getInstance().startLoading(GameScreen2.getInstance());
                // The rendered flag is read after loading has been started and is cleared only
                // while god rays are on.
                if (DeviceProfile.godRaysEnabled) {
                    CityManager.getInstance().currentCity.rendered = false;
                }
                break;

            case 44: // ','
                DeviceProfile.godRaysEnabled = !DeviceProfile.godRaysEnabled;
                break;

            case 45: // '-'
                DeviceProfile.distortionEnabled = !DeviceProfile.distortionEnabled;
                break;

            // Same rebuild as id 40, except that the current city's buildings and jobs are left in
            // place.
            case 41: // ')'
                DeviceProfile.normalSmoothingEnabled = !DeviceProfile.normalSmoothingEnabled;
                DeviceProfile.ambientBoostEnabled = true;
                ModelCache.reset();
                SpawnManager.getInstance().started = false;
                CityManager.getInstance();
                setRunningState(false);
                UpgradeMenu2.getInstance().resume();
                MainMenu.getInstance().resume();
                StateManager.getInstance().startLoading(GameScreen2.getInstance());
                if (DeviceProfile.godRaysEnabled) {
                    CityManager.getInstance().currentCity.rendered = false;
                }
                break;

            case 42: // '*'
                DeviceProfile.shadowFilteringEnabled = !DeviceProfile.shadowFilteringEnabled;
                break;

            case 43: // '+'
                DeviceProfile.decalsEnabled = !DeviceProfile.decalsEnabled;
                break;
        }
        // Runs for every id, including those without a case, so the items always reflect the flags
        // after a hit.
        bindItems();
    }

    /**
     * Keeps input registration in step with the running state: true adds the panel as an input
     * listener, false schedules its removal.
     */
    @Override
    public final void setRunningState(boolean flag) {
        super.setRunningState(flag);
        if (flag) {
            InputManager.addListener(this);
        } else {
            InputManager.scheduleRemoval(this);
        }
    }

    /**
     * Labels 4 to 25 each get a fixed English caption as a plain string rather than a text id, and
     * the item states are rebound after the captions are set.
     */
    @Override
    public final void onSuspend() {
        GroupNode menu = this;
        menu.getLabel(20).setText("Show FPS");
        menu.getLabel(4).setText("Graphics options");
        menu.getLabel(21).setText("Update entities by groups");
        menu.getLabel(5).setText("Draw Terrain");
        menu.getLabel(22).setText("Update City");
        menu.getLabel(23).setText("Grid");
        menu.getLabel(24).setText("Touch rects");
        menu.getLabel(25).setText("Pedestrians");
        menu.getLabel(10).setText("Vehicles");
        menu.getLabel(11).setText("Vehicles shadows");
        menu.getLabel(12).setText("Static Deco");
        menu.getLabel(13).setText("Backface Culling");
        menu.getLabel(14).setText("Framebuffer Scaling");
        menu.getLabel(15).setText("Pointer pos");
        menu.getLabel(19).setText("Visibility Regions");
        menu.getLabel(6).setText("Show Light");
        menu.getLabel(7).setText("Show Cube");
        menu.getLabel(8).setText("Show decoration");
        menu.getLabel(9).setText("Draw LOD");
        menu.getLabel(16).setText("Remove alpha 3D");
        menu.getLabel(17).setText("Simplify collectable");
        menu.getLabel(18).setText("Use buffer Image");
        bindItems();
    }
}
