/*
 * Provides a debug settings panel of toggle buttons. Each toggle flips a static flag in
 * DeviceProfile or GameConfig. After every hit, refreshCheckboxes writes all flags back to their
 * buttons' alt focus, so what the buttons show always follows the flags. Two of the toggles also
 * mirror their value into RenderConfig. Button 3 stops the panel, and stopping also removes it
 * from InputManager and pauses GameScreen2. onSuspend fills in the label captions and refreshes
 * the buttons.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.state.GameScreen2;
import com.solsatra.gllib.render.RenderConfig;

public final class SettingsScreen extends SoundControlPanel
{

    public SettingsScreen(int i, short aS[][])
    {
        super(i, aS);
    }

    /**
     * Button-to-flag map: 12 hdrEnabled, 13 antialiasEnabled, 14 vignetteEnabled, 15
     * sharpenEnabled, 16 musicEnabled, 17 debugOverlay, 7 debugGrid. It must stay in step with the
     * cases in onHit.
     */
    private void refreshCheckboxes()
    {
        getButton(12).setAltFocus(DeviceProfile.hdrEnabled);
        getButton(14).setAltFocus(DeviceProfile.vignetteEnabled);
        getButton(15).setAltFocus(DeviceProfile.sharpenEnabled);
        getButton(13).setAltFocus(DeviceProfile.antialiasEnabled);
        getButton(16).setAltFocus(GameConfig.musicEnabled);
        getButton(17).setAltFocus(GameConfig.debugOverlay);
        getButton(7).setAltFocus(GameConfig.debugGrid);
    }

    @Override
    public final void onHit(int i)
    {
        // For button 16 the flag goes to setAudioEnabled as the opposite of musicEnabled. With
        // music on it passes false, and with music off it passes true.
        boolean flag = true;
        switch(i)
        {
        default:
            break;

        case 3: // '\003'
            setRunningState(false);
            break;

        case 16: // '\020'
            if(GameConfig.musicEnabled)
                flag = false;
            GameConfig.setAudioEnabled(flag);
            break;

        case 14: // '\016'
            boolean vignette;
            // Each toggle case computes the negation of its current flag and stores it back.
            if(!DeviceProfile.vignetteEnabled)
                vignette = true;
            else
                vignette = false;
            DeviceProfile.vignetteEnabled = vignette;
            break;

        case 17: // '\021'
            boolean overlay;
            if(!GameConfig.debugOverlay)
                overlay = true;
            else
                overlay = false;
            GameConfig.debugOverlay = overlay;
            break;

        case 12: // '\f'
            boolean hdr;
            if(!DeviceProfile.hdrEnabled)
                hdr = true;
            else
                hdr = false;
            DeviceProfile.hdrEnabled = hdr;
            // The HDR toggle also sets RenderConfig.useTextureCompression to the same value.
            RenderConfig.useTextureCompression = hdr;
            break;

        case 15: // '\017'
            boolean sharpen;
            if(!DeviceProfile.sharpenEnabled)
                sharpen = true;
            else
                sharpen = false;
            DeviceProfile.sharpenEnabled = sharpen;
            // The sharpen toggle also sets RenderConfig.useBetaFeatures to the same value.
            RenderConfig.useBetaFeatures = sharpen;
            break;

        case 13: // '\r'
            boolean antialias;
            if(!DeviceProfile.antialiasEnabled)
                antialias = true;
            else
                antialias = false;
            DeviceProfile.antialiasEnabled = antialias;
            break;

        case 7: // '\007'
            boolean grid;
            if(!GameConfig.debugGrid)
                grid = true;
            else
                grid = false;
            GameConfig.debugGrid = grid;
            break;
        }
        // Runs for every hit id, including 3 and unknown ids, so the buttons are resynced even
        // when no flag changed.
        refreshCheckboxes();
    }

    @Override
    public final void setRunningState(boolean flag)
    {
        super.setRunningState(flag);
        if(flag)
        {
            InputManager.addListener(this);
        } else
        {
            InputManager.scheduleRemoval(this);
            // Stopping the panel also pauses GameScreen2.
            GameScreen2.getInstance().paused = true;
        }
    }

    @Override
    public final void onSuspend()
    {
        getLabel(4).setText("Log options");
        getLabel(5).setText("Sound log");
        getLabel(8).setText("PN log");
        getLabel(10).setText("Online log");
        getLabel(9).setText("Quest log");
        getLabel(11).setText("Start with intro");
        getLabel(18).setText("Generate Imaginary Friends");
        getLabel(6).setText("Resource log");
        // Resync after setting captions so the buttons show the current flags.
        refreshCheckboxes();
    }
}
